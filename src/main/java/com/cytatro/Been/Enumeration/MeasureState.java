/*
 * Three measuring states: normal, stopped and paused, with no other values.
 */
package com.cytatro.Been.Enumeration;

public enum MeasureState
{
	STATE_NORMAL, STATE_STOP, STATE_PAUSE;
}
