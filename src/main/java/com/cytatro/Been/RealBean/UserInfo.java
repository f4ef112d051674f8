package com.cytatro.Been.RealBean;

import com.cytatro.Share.Utils.AesUtil;

import java.io.Serializable;

/**
 * The signed-in user. Phone, name and password are handed in AES-encrypted and kept so; the
 * getters give them back plain.
 */
public class UserInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static UserInfo instance;

	private String phone;
	private String name;
	private String pwd;
	private String token;
	private String userName;
	private String userId;
	private String doctorName;
	private String doctorUserName;
	private String isSuperUser;

	public static synchronized UserInfo getInstance()
	{
		if (instance == null)
			instance = new UserInfo();
		return instance;
	}

	public void cloneFrom(UserInfo other)
	{
		phone = other.phone;
		name = other.name;
		pwd = other.pwd;
		token = other.token;
		userName = other.userName;
		userId = other.userId;
		doctorName = other.doctorName;
		doctorUserName = other.doctorUserName;
		isSuperUser = other.isSuperUser;
	}

	public String getPhone() { return AesUtil.aesDecrypt(phone); }
	public void setPhone(String encryptedPhone) { this.phone = encryptedPhone; }
	public String getName() { return AesUtil.aesDecrypt(name); }
	public void setName(String encryptedName) { this.name = encryptedName; }
	public String getPwd() { return AesUtil.aesDecrypt(pwd); }
	public void setPwd(String encryptedPwd) { this.pwd = encryptedPwd; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getDoctorName() { return doctorName; }
	public void setDoctorName(String doctorName) { this.doctorName = doctorName; }
	public String getDoctorUserName() { return doctorUserName; }
	public void setDoctorUserName(String doctorUserName) { this.doctorUserName = doctorUserName; }
	public String getIsSuperUser() { return isSuperUser; }
	public void setIsSuperUser(String isSuperUser) { this.isSuperUser = isSuperUser; }
}
