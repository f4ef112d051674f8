package com.obrozo.ecg;

/**
 * Receives every TGLibECG output: msg is one of the TGLibECG.MSG_ECG_* codes and obj its value
 * (an Integer, or an ECGException for MSG_ECG_EXCEPTION).
 */
public interface TGLibECGCallback
{
	void dataReceived(int msg, Object obj);
}
