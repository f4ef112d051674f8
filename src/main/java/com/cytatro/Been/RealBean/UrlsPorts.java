/*
 * Static network endpoints: a host name, two HTTPS base paths on port 8043 built from that host, a
 * separate messaging host and port 5223.
 */
package com.cytatro.Been.RealBean;

public class UrlsPorts
{
	private static String url = "service.example";

	/**
	 * Built once when the class loads; url has no setter, so these paths stay fixed.
	 */
	private static String urlHeadWeb = "https://" + url + ":8043/DiagnoseReport/PhoneRequest.do?";

	private static String urlHead = "https://" + url + ":8043/healthService/";

	private static String urlSmack = "service.example";

	private static int smackPort = 5223;

	public static String getUrl()
	{
		return url;
	}

	public static String getUrlHead()
	{
		return urlHead;
	}

	public static String getUrlHeadWeb()
	{
		return urlHeadWeb;
	}

	public static int getSmackPort()
	{
		return smackPort;
	}

	public static String getUrlSmack()
	{
		return urlSmack;
	}
}
