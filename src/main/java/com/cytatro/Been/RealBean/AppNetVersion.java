/*
 * Holds one process-wide record of an app version offered for update: version string, download
 * link, forced-update flag, int size and update log. getInstance creates it lazily with
 * double-checked locking, and the setters change that one object in place, so every caller of
 * getInstance reads the same values.
 */
package com.cytatro.Been.RealBean;

/***************************************************
 * 描述：App版本相关信息
 **************************************************/
public class AppNetVersion
{

	String version;// 版本号
	String url;// 下载链接
	boolean forcible = false;// 强制更新
	int size = 0;//新版本大小
	String updateLog;// 更新日志

	private AppNetVersion()
	{
	}

	private static AppNetVersion instance;

	public static AppNetVersion getInstance()
	{
		if (instance == null)
		{
			synchronized (AppNetVersion.class)
			{
				if (instance == null)
				{
					instance = new AppNetVersion();
				}
			}
		}
		return instance;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public boolean isForcible()
	{
		return forcible;
	}

	public void setForcible(boolean forcible)
	{
		this.forcible = forcible;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getUpdateLog()
	{
		return updateLog;
	}

	public void setUpdateLog(String updateLog)
	{
		// Each '$' becomes a newline, so a log sent as "a$b" shows as two lines; a null argument
		// throws NullPointerException.
		this.updateLog = updateLog.replace("$", "\n");
	}
}
