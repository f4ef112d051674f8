/*
 * Lets a user set a new password with a verification code requested for their phone number. The
 * get-code button checks the phone format, starts a 60-second countdown that keeps the button
 * disabled, and asks NetworkRequests for a code; a failed request ends the countdown early. The
 * confirm button validates its inputs in a fixed order and shows the first failure as a toast.
 * Otherwise it calls modifyPwd, and on result 0 it returns the phone and password to the caller
 * and closes.
 */
package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PasswordFindActivity extends BaseActivity {

    /**
     * Package-visible for the generated binder; they are null until ButterKnife.bind runs.
     */
    ImageButton btBack;
    Button btGet;
    Button btSure;
    EditText etPhone;
    EditText etCode;
    EditText etPwd;
    EditText etPwdSure;
    /**
     * Holds the values read at the last tap; the success callback reads strPhone and strPwd from
     * here when the response arrives.
     */
    String strPhone, strVerifyCode, strPwd, strPwdSure;
    int countDownNum = 60;
    /**
     * Handle of the running countdown, or null when none is running.
     */
    Disposable disposeCountDown;
    XdshApplication app;

    ViewGroup pwdFindLayout;
    InputMethodManager imm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断是否退出APP，如果为退出状态，直接返回，不走下面流程
        if (AppStatusManager.getInstance().getAppStatus() == -1) //APP 真正结束了
        {
            return;
        }
        // 去掉activity标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, which Android rejects once content has been set.
        setContentView(R.layout.activity_pwd_find);
        //获取全局的application
        app = (XdshApplication) getApplication();
        // Binding has to come before initControls and the listener setup below, which dereference
        // the bound fields.
        ButterKnife.bind(this);
        // 初始化控制
        initControls();
        // 获取InputMethodManager实例
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strPhone = etPhone.getText().toString();
                // Accepts exactly eleven digits starting with 1, such as "12345678901"; ten
                // digits, a leading 2 or embedded spaces are rejected.
                if (!Pattern.matches("^1\\d{10}$",strPhone)) {
                    Toast.makeText(PasswordFindActivity.this, "请填写正确的11位手机号!", Toast.LENGTH_SHORT).show();
                } else {
                    // The countdown starts before the request is sent, so the button is already
                    // disabled while the request is pending.
                    startVerificationCountdown();
                    Consumer<RetrofitResultUtils> consumer = new Consumer<RetrofitResultUtils>() {
                        @Override
                        public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                            // Only a result of -1 counts as failure: its remark is shown and the
                            // button is re-enabled. Any other result leaves the countdown to run
                            // out.
                            if (retrofitResultUtils.getResult() == -1) {
                                Toast.makeText(PasswordFindActivity.this,retrofitResultUtils.getRemark(),Toast.LENGTH_SHORT).show();
                                stopVerificationCountdown();
                            }
                        }
                    };
                    Consumer<Throwable> throwableConsumer = new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(PasswordFindActivity.this, "请检测网络连接", Toast.LENGTH_SHORT).show();
                            stopVerificationCountdown();
                        }
                    };
                    // Both consumers run on the main thread, which the toasts and button updates
                    // inside them require.
                    NetworkRequests.getInstance().requestVerifyCode(strPhone,"2",consumer,throwableConsumer
                            , AndroidSchedulers.mainThread());
                }
            }
        });
        btSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strPhone = etPhone.getText().toString();
                strVerifyCode = etCode.getText().toString();
                strPwd = etPwd.getText().toString();
                strPwdSure = etPwdSure.getText().toString();

                // Only the first failing check is reported; for example, a bad phone with an empty
                // code shows only the phone message.
                if (!Pattern.matches("^1\\d{10}$",strPhone)) {
                    Toast.makeText(PasswordFindActivity.this, "请填写正确的11位手机号!", Toast.LENGTH_SHORT).show();
                } else if(strVerifyCode.equals("")){
                    Toast.makeText(PasswordFindActivity.this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
                } else if (strPwd.getBytes().length < 6 || strPwd.length() > 20) {
                    Toast.makeText(PasswordFindActivity.this, "密码长度为6到20位!", Toast.LENGTH_SHORT).show();
                } else if (!isLetterDigitOrChinese(strPwd)) {
                    Toast.makeText(PasswordFindActivity.this, "请输入数字加字母!", Toast.LENGTH_SHORT).show();
                } else if (!strPwd.equals(strPwdSure)) {
                    Toast.makeText(PasswordFindActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
                } else {
                    Consumer<RetrofitResultUtils> consumer = new Consumer<RetrofitResultUtils>() {
                        @Override
                        public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                            if (retrofitResultUtils.getResult() == 0) {
                                Toast.makeText(PasswordFindActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.putExtra("strPhone",strPhone);
                                intent.putExtra("strPwd",strPwd);
                                // Result code 1 carries the phone and the new password back to the
                                // screen that started this one.
                                setResult(1,intent);
                                PasswordFindActivity.this.finish();
                            } else {
                                Toast.makeText(PasswordFindActivity.this, "密码修改失败！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    Consumer<Throwable> throwableConsumer = new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(PasswordFindActivity.this, "密码修改失败！", Toast.LENGTH_SHORT).show();
                        }
                    };

                    NetworkRequests.getInstance().modifyPwd(strPhone,strPwd,strVerifyCode,consumer,throwableConsumer,AndroidSchedulers.mainThread());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //判断是否退出APP，如果为退出状态，直接返回，不走下面流程
        if (AppStatusManager.getInstance().getAppStatus() == -1) //APP 真正结束了
        {
            return;
        }
        // Disposing the timer stops later ticks from updating btGet after the screen is gone.
        stopVerificationCountdown();
        XdshApplication.getRefWatcher().watch(this);
    }

    // 設置控制
    private void initControls() {
        pwdFindLayout = (ViewGroup) findViewById(R.id.PwdfindLayout);
        etPhone.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        // The code field also uses the phone input type, so a numeric keypad opens for it.
        etCode.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPwdSure.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private void startVerificationCountdown() {
        btGet.setClickable(false);
        // interval emits 0, 1, 2 and so on one second apart, and take stops after countDownNum
        // (60) values. The label therefore goes from "60s" at the first tick (60 - 0) down to "1s"
        // (60 - 59), and then completion resets the button. Ticks are moved to the main thread
        // before btGet is touched.
        disposeCountDown = Flowable.interval(1, TimeUnit.SECONDS).take(countDownNum)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        btGet.setText((countDownNum - aLong) + "s后可重新获取");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error ends the countdown the same way completion does.
                        stopVerificationCountdown();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        stopVerificationCountdown();
                    }
                });
    }

    /**
     * Also runs when no countdown exists: it then only resets the label and re-enables the button.
     * It is called on completion, on errors, on failed code requests and from onDestroy.
     */
    private void stopVerificationCountdown() {
        btGet.setText("获取验证码");
        btGet.setClickable(true);
        if (disposeCountDown != null) {
            disposeCountDown.dispose();
            disposeCountDown = null;
        }
    }

    /*
    * 验证密码复杂度
    * */
    public boolean isLetterDigitOrChinese(String str) {
        // The lookaheads reject all-digit and all-letter strings, and the rest must be 6 to 20
        // ASCII letters or digits. For example, "abc123" passes, "123456" and "abcdef" fail, and
        // "abc_123" fails on the underscore.
        String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$";
        return str.matches(regex);
    }

}
