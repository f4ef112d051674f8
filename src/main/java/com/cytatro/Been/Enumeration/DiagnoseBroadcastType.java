/*
 * Three broadcast kinds for diagnosis data: add, update and delete.
 */
package com.cytatro.Been.Enumeration;

public enum DiagnoseBroadcastType
{
	ADD,
	UPDATE,
	DELETE
}
