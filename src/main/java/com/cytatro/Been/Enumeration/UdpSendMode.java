/*
 * Two UDP send-mode constants, SEND_DC and SEND_GC, with no extra data.
 */
package com.cytatro.Been.Enumeration;

public enum UdpSendMode
{
	//发送设备临时广播，发送群组广播
	SEND_DC, SEND_GC;
}
