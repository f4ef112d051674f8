package com.cytatro.testing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cytatro.CommonView.Activity.InitialUserInfoActivity;
import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.CommonView.Activity.RegisterActivity;
import com.example.th802.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A new account, logged in through the login screen as a user does it: UserInfo, the historyUser
 * preferences and the userInfo table are filled and MainActivity was started (not created; its
 * intent is the next started activity, still to be taken).
 */
public final class LoggedInUser {
    /** The profile that withProfile fills in. */
    public static final String NAME = "王明", HEIGHT = "175", WEIGHT = "70", BIRTHDAY = "1985-03-02", HISTORY = "高血压";
    public final String phone;
    public final String password = TestServer.PASSWORD;
    /** The login screen, finishing, with the MainActivity intent still to be taken. */
    public final LoginActivity login;

    private LoggedInUser(String phone, LoginActivity login) {
        this.phone = phone;
        this.login = login;
    }

    public static LoggedInUser logIn(TestServer server) {
        return logIn(server.register());
    }

    /** Logs in an account registered with TestServer.PASSWORD that has no session saved here. */
    public static LoggedInUser logIn(String phone) {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.usr)).setText(phone);
        ((EditText) login.findViewById(R.id.pwd)).setText(TestServer.PASSWORD);
        login.findViewById(R.id.login).performClick();
        TestServer.await("MainActivity after logging in " + phone, () -> startedMain(login));
        return new LoggedInUser(phone, login);
    }

    /**
     * The new user's way: registration from the login screen (password PASSWORD), then the own
     * profile form that it opens, filled with NAME, man, HEIGHT cm, WEIGHT kg, BIRTHDAY, HISTORY.
     */
    public static LoggedInUser withProfile(TestServer server) {
        LoginActivity login = openLogin();
        login.findViewById(R.id.register).performClick();
        Activity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        String phone = TestServer.newPhone();
        ((EditText) register.findViewById(R.id.usr)).setText(phone);
        register.findViewById(R.id.VerCode_Get).performClick();
        TestServer.await("the registration code of " + phone, () -> server.get().lastCode(phone, "1") != null);
        ((EditText) register.findViewById(R.id.VerCode)).setText(server.get().lastCode(phone, "1"));
        ((EditText) register.findViewById(R.id.Pwd)).setText(TestServer.PASSWORD);
        ((EditText) register.findViewById(R.id.Pwd1)).setText(TestServer.PASSWORD);
        register.findViewById(R.id.Sure).performClick();
        TestServer.await("the profile form after registering " + phone,
                () -> started(register, InitialUserInfoActivity.class));
        Activity form = Robolectric.buildActivity(InitialUserInfoActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        fillProfile(form, NAME, true, HEIGHT, WEIGHT, BIRTHDAY, HISTORY);
        form.findViewById(R.id.btSure).performClick();
        TestServer.await("MainActivity after the profile of " + phone, () -> started(form, MainActivity.class));
        return new LoggedInUser(phone, login);
    }

    /** Types a profile into InitialUserInfoActivity's form (the birthday as its date picker sets it). */
    public static void fillProfile(Activity form, String name, boolean man, String height, String weight,
                                   String birthday, String history) {
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        form.findViewById(man ? R.id.rbGenderMan : R.id.rbGenderWoman).performClick();
        ((EditText) form.findViewById(R.id.etHeight)).setText(height);
        ((EditText) form.findViewById(R.id.etWeight)).setText(weight);
        ((TextView) form.findViewById(R.id.etBirthday)).setText(birthday);
        ((EditText) form.findViewById(R.id.etClinicalHistory)).setText(history);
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
        return started(login, MainActivity.class);
    }

    /** Whether the next started activity (app-wide, still to be taken) is of that class. */
    public static boolean started(Activity from, Class<? extends Activity> screen) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }
}
