package com.cytatro.CommonView.Activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Holds the activity last resumed, for dialogs that are shown from outside a screen. */
public class MyActivityManager {
    private static final MyActivityManager instance = new MyActivityManager();
    private WeakReference<Activity> current;

    public static MyActivityManager getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return current == null ? null : current.get();
    }

    public void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
