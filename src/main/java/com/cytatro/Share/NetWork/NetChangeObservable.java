/*
 * Registration contract for objects wanting network connectivity change callbacks.
 */
package com.cytatro.Share.NetWork;

public interface NetChangeObservable {
    void addObserver(NetChangeObserver observer);

    void deleteObserver(NetChangeObserver observer);
}
