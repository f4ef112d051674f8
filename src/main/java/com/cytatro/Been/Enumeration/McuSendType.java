/*
 * Four send-type constants, declared in the order Y_MODERN, HEAD, DATA, END.
 */
package com.cytatro.Been.Enumeration;

public enum McuSendType
{
	Y_MODERN,
	HEAD,
	DATA,
	END
}
