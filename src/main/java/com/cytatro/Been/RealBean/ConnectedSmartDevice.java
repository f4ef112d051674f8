package com.cytatro.Been.RealBean;

/**
 * 已连接的智能设备,列表中显示其序列号
 */
public class ConnectedSmartDevice
{
	String SN;

	public ConnectedSmartDevice(String SN)
	{
		this.SN = SN;
	}

	public String getSN()
	{
		return SN;
	}
}
