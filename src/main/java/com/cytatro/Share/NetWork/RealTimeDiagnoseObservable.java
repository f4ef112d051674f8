/*
 * Registration contract for listeners of real-time diagnosis results.
 */
package com.cytatro.Share.NetWork;

public interface RealTimeDiagnoseObservable {
    void addObserver(RealTimeDiagnoseObserver observer);
    void deleteObserver(RealTimeDiagnoseObserver observer);
}
