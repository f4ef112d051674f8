package com.lzy.okgo;

import android.app.Application;

/**
 * Stand-in for the OkGo HTTP library, which is not served: only the one call that the app makes,
 * keeping the application context as the library's init does.
 */
public class OkGo {
    private static Application context;

    public static void init(Application app) {
        context = app;
    }

    public static Application getContext() {
        return context;
    }
}
