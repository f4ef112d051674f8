/*
 * Base for plain screens: onCreate sends the app back to the start page and closes this screen
 * when AppStatusManager reports -1. Subclass code after super.onCreate still runs, so each
 * subclass checks the status again and returns early.
 */
package com.cytatro.CommonView.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cytatro.Share.Utils.AppStatusManager;

/**
 * Restarts the app from the start page when the app status is -1.
 */
public class BaseActivity extends Activity {

    static final String TAG = BaseActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            restartApp();
            finish();
        }
    }

    protected void restartApp() {
        Log.i(TAG, "restartApp");
        Intent intent = new Intent(this, StartUPActivity.class);
        // StartUPActivity receives -1 under "start_launch_action".
        intent.putExtra("start_launch_action", -1);
        startActivity(intent);
    }
}
