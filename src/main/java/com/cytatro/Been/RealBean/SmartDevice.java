package com.cytatro.Been.RealBean;

/**
 * 已绑定的智能设备(mac和序列号)
 */
public class SmartDevice
{
	String mac;

	String sn;

	public SmartDevice(String mac, String sn)
	{
		this.mac = mac;
		this.sn = sn;
	}

	public String getMac()
	{
		return mac;
	}

	public String getSn()
	{
		return sn;
	}
}
