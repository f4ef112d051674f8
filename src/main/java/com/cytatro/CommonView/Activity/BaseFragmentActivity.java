/*
 * Gives screens built on the support FragmentActivity the same status check and restart as
 * BaseActivity. Since finish does not stop a subclass's onCreate, each subclass still needs its
 * own check after super.onCreate.
 */
package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.cytatro.Share.Utils.AppStatusManager;

public class BaseFragmentActivity extends FragmentActivity {

    static final String TAG = BaseFragmentActivity.class.getName();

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
        intent.putExtra("start_launch_action", -1);
        startActivity(intent);
    }
}
