/*
 * Holds a user's profile as text fields and checks them before use. allCharNull tells whether no
 * field was given at all, and someCharNull whether a required one is missing. illagalName and
 * illagalCase return 0, 1 or 2 for a value that is fine, too long, or holds characters outside the
 * allowed set, and both rely on isLetterDigitOrChinese.
 */
package com.cytatro.Been.RealBean;

public class PersonalInfo
{
	public PersonalInfo()
	{
	}

	public PersonalInfo(String strGender, String strName, String strHeight, String strWeight, String strBirthday, String strMedicalHistory)
	{
		this.strGender = strGender;
		this.strName = strName;
		this.strHeight = strHeight;
		this.strWeight = strWeight;
		this.strBirthday = strBirthday;
		this.strMedicalHistory = strMedicalHistory;
	}

	String strGender, strName, strHeight, strWeight, strBirthday, strMedicalHistory;

	public String getStrGender()
	{
		return strGender;
	}

	public void setStrGender(String strGender)
	{
		this.strGender = strGender;
	}

	public String getStrName()
	{
		return strName;
	}

	public void setStrName(String strName)
	{
		this.strName = strName;
	}

	public String getStrHeight()
	{
		return strHeight;
	}

	public void setStrHeight(String strHeight)
	{
		this.strHeight = strHeight;
	}

	public String getStrWeight()
	{
		return strWeight;
	}

	public void setStrWeight(String strWeight)
	{
		this.strWeight = strWeight;
	}

	public String getStrBirthday()
	{
		return strBirthday;
	}

	public void setStrBirthday(String strBirthday)
	{
		this.strBirthday = strBirthday;
	}

	public String getStrMedicalHistory()
	{
		return strMedicalHistory;
	}

	public void setStrMedicalHistory(String strMedicalHistory)
	{
		this.strMedicalHistory = strMedicalHistory;
	}

	/**
	 * 传入的数据无值
	 */
	public boolean allCharNull()
	{
		if (strGender == null && strName == null && strWeight == null && strHeight == null && strBirthday == null && strMedicalHistory == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * 除病例外，其余值是否存在空的
	 */
	public boolean someCharNull()
	{
		// Gender is not checked here either, so a null gender passes as long as these four are
		// set.
		if (strName == null || strWeight == null || strHeight == null || strBirthday == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * 名字是否为非法字符
	 *
	 * @return 0正常 1为名字长度大于10 2为有非法字符串
	 */
	public int illagalName()
	{
		// The character check runs first, so an over-long name with a bad character returns 2, not
		// 1. A null name throws NullPointerException in str.matches, so someCharNull should be
		// called before this.
		if (!isLetterDigitOrChinese(strName))
		{
			return 2;
		} else if (strName.length() > 10)
		{
			// Exactly 10 characters passes; 11 returns 1.
			return 1;
		}
		return 0;
	}

	/**
	 * 病例中是否有非法字符
	 *
	 * @return 0正常 1为病例长度大于200 2为有非法字符串
	 */
	public int illagalCase()
	{
		// A null history is accepted with 0, but an empty string returns 2, because the pattern
		// needs at least one character.
		if (strMedicalHistory == null)
		{
			return 0;
		}
		if (!isLetterDigitOrChinese(strMedicalHistory))
		{
			return 2;
		} else if (strMedicalHistory.length() > 200)
		{
			// Exactly 200 characters passes; 201 returns 1.
			return 1;
		}
		return 0;
	}

	/**
	 * 字符串是否只由字母、数字、中文字符、空格、换行和标点符号组成
	 */
	public boolean isLetterDigitOrChinese(String str)
	{
		// One character class joins Unicode punctuation, the signs + - * / > < =, newline, ASCII
		// letters and digits, the ideograph range from 4e00 to 9fa5, space and a listed set of
		// full-width marks. The anchors and + require every character to fall in it, so "a\tb"
		// fails on the tab.
		String regex = "^[[\\p{P}]\\+\\-\\*\\/\\>\\<\\=\\na-z0-9A-Z\\u4e00-\\u9fa5 [\\u3002\\uff1b\\uff0c\\uff1a\\u201c\\u201d\\uff08\\uff09\\u3001\\uff1f\\u300a\\u300b]]+$"; //匹配的正则表达式
		return str.matches(regex);
	}
}
