package com.cytatro.Been.Enumeration;

/**
 * Declared in the order a configuration run passes through.
 */
public enum SmartDeviceConfigure
{
	NONE,//初始状态
	CONFIGURE,//配置中
	GET_INFO,//获取信息

	UPLOAD_SERVER
	//上传服务器中
}
