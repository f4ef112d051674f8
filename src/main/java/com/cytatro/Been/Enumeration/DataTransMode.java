/*
 * Online or offline transfer; DeviceInfo.connectSuccess picks OFFLINE only for TH902 names.
 */
package com.cytatro.Been.Enumeration;

public enum DataTransMode
{
	ONLINE, OFFLINE;
}
