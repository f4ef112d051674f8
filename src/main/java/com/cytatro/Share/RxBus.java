package com.cytatro.Share;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 事件总线：post 发出的对象交给当前所有按其类型订阅的观察者
 * Events are not kept: a subscriber only gets what is posted after it subscribes.
 */
public class RxBus {
    private static volatile RxBus defaultInstance;
    private final Subject<Object> bus;

    private RxBus() {
        // Serialized, so posts from the BLE receiver and from other threads may interleave safely.
        bus = PublishSubject.create().toSerialized();
    }

    public static RxBus getDefault() {
        if (defaultInstance == null) {
            synchronized (RxBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new RxBus();
                }
            }
        }
        return defaultInstance;
    }

    public void post(Object o) {
        bus.onNext(o);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
