/*
 * Two screen themes, step or time, held in DeviceInfo's theme field.
 */
package com.cytatro.Been.Enumeration;

public enum ScreenTheme
{
	STEP, TIME;
}
