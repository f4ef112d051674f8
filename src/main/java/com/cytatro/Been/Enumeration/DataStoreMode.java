/*
 * Two constants, BIG_ENDING and SMALL_ENDING, naming a data storage order.
 */
package com.cytatro.Been.Enumeration;

public enum DataStoreMode
{
	BIG_ENDING,SMALL_ENDING;
}
