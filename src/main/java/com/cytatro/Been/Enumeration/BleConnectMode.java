/*
 * Three Bluetooth connection modes, stored in DeviceInfo's connectMode field.
 */
package com.cytatro.Been.Enumeration;

public enum BleConnectMode
{
	AUTO_CONNECT, NEW_CONNECT, NONE
}
