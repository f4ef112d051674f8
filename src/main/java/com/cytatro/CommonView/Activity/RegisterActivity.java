/*
 * Runs the phone-number registration screen. It checks the input locally, then hands the
 * verification-code request and the registration itself to the register presenter; on success it
 * logs in through the login presenter with the same phone and password. Presenter results come
 * back through the IViewRegister and IViewLogin callbacks implemented here, and most of them only
 * show toasts. strPhone and strPwd are shared between the Sure click handler and
 * onRegisterSuccess, so the automatic login uses the values read when Sure was tapped. A
 * successful login opens the profile setup screen, and back navigation returns to LoginActivity.
 */
package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.CommonPresenter.Activity.IPreRegister;
import com.cytatro.CommonPresenter.Activity.PreRegister;
import com.cytatro.CommonPresenter.Base.IPreLoginBase;
import com.cytatro.CommonPresenter.Base.PreLoginBase;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.CommonView.Interface.IViewLogin;
import com.cytatro.CommonView.Interface.IViewRegister;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements IViewRegister, IViewLogin {
    ImageButton btBack;
    Button btGetCode;
    Button btSure;
    EditText etPhone;
    EditText etCode;
    EditText etPwd;
    EditText etPwdSure;
    ViewGroup _registerLayout;
    InputMethodManager imm;

    String strPhone = null;
    String strVerifyCode = null;
    String strPwd = null;
    String strPwdSure = null;


    IPreRegister preRegister;
    IPreLoginBase preLoginBase;
    XdshApplication app;
    CommonDialog showMaintain;

    /**
     * Requires eleven digits starting with 1: "13800000000" matches, while "23800000000" or a
     * ten-digit number does not.
     */
    public static final String REGEX_MOBILE = "^1\\d{10}$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app status reads -1 the activity skips all setup, so no views are bound and no
        // presenters exist; onDestroy checks the same value before using them.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        // Must run after setContentView so the binder can find the views it assigns to the fields
        // used below.
        ButterKnife.bind(this);
        app = (XdshApplication) getApplication();
        preRegister = new PreRegister(this);
        preLoginBase = new PreLoginBase(this);

        etPhone.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
        etCode.setInputType(InputType.TYPE_CLASS_PHONE);
        etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        etPwdSure.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        _registerLayout = (ViewGroup) findViewById(R.id.RegisterLayout);
        imm = (InputMethodManager) getSystemService(RegisterActivity.INPUT_METHOD_SERVICE);

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // 点击获取验证码按钮
        btGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏虚拟键盘
                imm.hideSoftInputFromWindow(btGetCode.getWindowToken(), 0);
                strPhone = etPhone.getText().toString();
                // A phone number that fails the pattern never reaches the presenter. A valid one
                // disables the button first, and this class never makes it clickable again itself,
                // so re-enabling depends on a call to setBtGetCodeEnable(true).
                if (Pattern.matches(REGEX_MOBILE, strPhone)) {
                    setBtGetCodeEnable(false); // 防止重复申请验证码
                    preRegister.getCode(strPhone);
                } else {
                    Toast.makeText(app, "请填写正确的11位手机号!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 点击确定按钮
        btSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strVerifyCode = etCode.getText().toString();
                strPwdSure = etPwdSure.getText().toString();
                strPwd = etPwd.getText().toString();
                strPhone = etPhone.getText().toString();
                //隐藏虚拟键盘
                imm.hideSoftInputFromWindow(btSure.getWindowToken(), 0);
                // Checks run in order and stop at the first failure: phone pattern, empty code,
                // empty password fields, trimmed byte length 6 to 20, the letter-and-digit
                // pattern, then a matching confirmation; only input that passes all of them is
                // sent to register.
                if (!Pattern.matches(REGEX_MOBILE, strPhone)) {
                    Toast.makeText(app, "请填写正确的11位手机号!", Toast.LENGTH_SHORT).show();
                } else if (strVerifyCode.equals("")) {
                    Toast.makeText(app, "验证码不能为空!", Toast.LENGTH_SHORT).show();
                } else if (strPwd.equals("") || strPwdSure.equals("")) {
                    Toast.makeText(app, "密码不能为空!", Toast.LENGTH_SHORT).show();
                } else if (strPwd.trim().getBytes().length >= 6 && (strPwd.trim().getBytes().length <= 20)) {
                    if (!isLetterDigitOrChinese(strPwd)) {
                        Toast.makeText(app, "请输入数字加字母!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!strPwd.equals(strPwdSure)) {
                        Toast.makeText(app, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    preRegister.register(strPhone, strVerifyCode, strPwd);
                } else {
                    Toast.makeText(app, "密码长度为6到20位", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public JSONObject getJSON(String str) throws JSONException {
        return new JSONObject(str);
    }

    @Override
    public void setBtGetCode(String s) {
        btGetCode.setText(s);
    }

    /**
     * Uses setClickable rather than setEnabled, so the button ignores taps without its look
     * changing.
     */
    @Override
    public void setBtGetCodeEnable(boolean isEnable) {
        btGetCode.setClickable(isEnable);
    }

    @Override
    public void setPhoneText(String s) {
    }

    @Override
    public void setPwdText(String s) {
    }

    @Override
    public void setToast(String s) {
        Toast.makeText(app, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showCycle() {

    }


    @Override
    public void onRegisterSuccess() {
        //注册成功并自动登陆
        Toast.makeText(app, "注册成功！", Toast.LENGTH_SHORT).show();
        // The third argument is passed as true. The outcome comes back through onLoginSuccess,
        // onLoginFail, namePasswordError or netNotConnect.
        preLoginBase.login(strPhone, strPwd, true);
    }

    @Override
    public void onRegisterFail() {
        Toast.makeText(app, "注册失败，请重试！", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onLoginSuccess() {
        Toast.makeText(app, "登录成功！", Toast.LENGTH_SHORT).show();
        // The new user fills in the own profile (type 2); fromRegister leads on to MainActivity.
        Intent intent = new Intent(RegisterActivity.this, InitialUserInfoActivity.class);
        intent.putExtra("AIBeen", new AssociatedUserInformationBeen(2, null, null, null, null, null, null));
        intent.putExtra("fromRegister", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onLoginFail(String s) {
        Toast.makeText(app, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void namePasswordError() {
        Toast.makeText(app, "用户名或密码错误！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void netNotConnect() {
        Toast.makeText(app, "无网络连接，请检查网络！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the default back behaviour, so the user always lands on a newly started
     * LoginActivity.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the check in onCreate: with status -1 the presenters were never created, so
        // calling destroy on them would hit null fields.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        preLoginBase.destroy();
        preRegister.destroy();
        // Hands the finished activity to the application's leak watcher.
        XdshApplication.getRefWatcher().watch(this);
    }

    @Override
    public void showMaintainDialog() {
        // Either choice in this dialog finishes the activity and ends the process.
        showMaintain = new CommonDialog(RegisterActivity.this, R.style.dialogCommon, "后台服务升级，请稍后登录", new CommonDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    finish();
                    System.exit(0);
                } else {
                    finish();
                    System.exit(0);
                }
                showMaintain.dismiss();
                showMaintain = null;
            }
        });
        showMaintain.show();
    }


    //密码正则验证 6到20 数字加字母
    public boolean isLetterDigitOrChinese(String str) {
        // Two lookaheads reject all-digit and all-letter input, and then 6 to 20 ASCII letters or
        // digits must fill the whole string. So "abc123" passes, "123456" and "abcdef" fail, and
        // any space or non-ASCII character fails.
        String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$";
        return str.matches(regex);
    }


}
