package com.cytatro.Been.Enumeration;

/**
 * Declared in the order an update is sent, ending at NONE.
 */
public enum McuUpdateState
{
	SENDYMODERN,//发送Y modern
	SENDHEAD,//发送header
	SENDBIN,//发送二进制包
	SENDEND,//发送end
	NONE//结束
}
