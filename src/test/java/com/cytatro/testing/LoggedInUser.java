package com.cytatro.testing;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.CommonView.Activity.MainActivity;
import com.example.th802.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A new account, logged in through the login screen as a user does it: UserInfo, the historyUser
 * preferences and the userInfo table are filled and MainActivity was started (not created).
 */
public final class LoggedInUser {
    public final String phone;
    public final String password = TestServer.PASSWORD;
    /** The login screen, finishing, with the MainActivity intent still to be taken. */
    public final LoginActivity login;

    private LoggedInUser(String phone, LoginActivity login) {
        this.phone = phone;
        this.login = login;
    }

    public static LoggedInUser logIn(TestServer server) {
        String phone = server.register();
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.usr)).setText(phone);
        ((EditText) login.findViewById(R.id.pwd)).setText(TestServer.PASSWORD);
        login.findViewById(R.id.login).performClick();
        TestServer.await("MainActivity after logging in " + phone, () -> startedMain(login));
        return new LoggedInUser(phone, login);
    }

    /** Opens the login screen with the permissions it asks for granted. */
    public static LoginActivity openLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Whether the login screen has started MainActivity (the intent stays to be taken). */
    public static boolean startedMain(LoginActivity login) {
        Intent next = shadowOf(login).peekNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }
}
