/*
 * Serializable record of an associated user's name, birthday, gender, weight, height, past cases
 * and an int type, all set once in the constructor and exposed only through getters.
 */
package com.cytatro.Been.RealBean;

import java.io.Serializable;

public class AssociatedUserInformationBeen implements Serializable
{

	String username, userbirthday,usergender,userweight,userheight,userpastcases;

	public String getName()
	{
		return username;
	}

	public String getBirthday()
	{
		return userbirthday;
	}

	public int getType()
	{
		return type;
	}

	int type;

	public AssociatedUserInformationBeen(int type, String name, String birthday,String gender,String weight,String height,String pastcases)
	{
		this.username = name;
		this.userbirthday = birthday;
		this.usergender = gender;
		this.userweight = weight;
		this.userheight = height;
		this.userpastcases = pastcases;
		this.type = type;
	}

	public String getGender()
	{
		return usergender;
	}

	public String getWeight()
	{
		return userweight;
	}

	public String getHeight()
	{
		return userheight;
	}

	public String getPastCases()
	{
		// Null or empty past cases give the placeholder text '暂无' instead, so this getter never
		// returns null or an empty string.
		if(userpastcases == null || userpastcases.equals(""))return "暂无";
		return userpastcases;
	}
}
