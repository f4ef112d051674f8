/*
 * Shared record of the device firmware version offered for update: download url, version string,
 * device name, size as a double and update log. getInstance creates it once with double-checked
 * locking, and the setters fill that one object in place, so every reader sees the latest values.
 */
package com.cytatro.Been.RealBean;

/***************************************************
 * 描述：设备升级版本相关信息
 **************************************************/
public class McuNetVersion
{

	String url;

	String mcuNetVersion;

	String deviceName;

	/**
	 * A double here, unlike the int size in AppNetVersion.
	 */
	double size = 0.0;

	String updateLog;

	private McuNetVersion()
	{
	}

	private static McuNetVersion instance;

	public static McuNetVersion getInstance()
	{
		if (instance == null)
		{
			synchronized (McuNetVersion.class)
			{
				if (instance == null)
				{
					instance = new McuNetVersion();
				}
			}
		}
		return instance;
	}

	public String getUpdateLog()
	{

		return updateLog;
	}

	public void setUpdateLog(String updateLog)
	{
		// Turns each '$' into a newline, as AppNetVersion does; a null log throws
		// NullPointerException.
		this.updateLog = updateLog.replace("$", "\n");
	}

	public double getSize()
	{
		return size;
	}

	public void setSize(double mcuNetSize)
	{
		this.size = mcuNetSize;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setMcuNetVersion(String mcuVersion)
	{
		this.mcuNetVersion = mcuVersion;
	}

	public String getMcuNetVersion()
	{
		return mcuNetVersion;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
}
