/*
 * Shows the login screen and drives both sign-in and app update through one PreLogin presenter,
 * which receives this activity as its login view and as its download view. onCreate binds the
 * views, wires the listeners in initView and then attaches the SMS-code handler. Login input is
 * checked locally and then passed to preLogin.login. The presenter answers through the IViewLogin
 * callbacks, which dismiss the waiting dialog and, on success, open MainActivity. For the update
 * and permission steps the presenter hands in an Emitter; the activity either emits true to let
 * that flow go on or finishes itself.
 */
package com.cytatro.CommonView.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonPresenter.Activity.PreLogin;
import com.cytatro.CommonPresenter.Base.IPreDownloadApp;
import com.cytatro.CommonPresenter.Base.IPreLoginBase;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.CommonView.Interface.IVDownloadApp;
import com.cytatro.CommonView.Interface.IViewLogin;
import com.cytatro.CommonView.PlugIn.ShapeLoadingDialog;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.NetworkState;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 *<p>
 *      登录界面：同时承载应用更新
 *</p>
 */
public class LoginActivity extends Activity implements IViewLogin, IVDownloadApp {

    // 界面控件（由 LoginActivity$$ViewBinder 绑定）
    TextView tvprivacyagreement;
    Button btRegister;
    Button btLogin;
    ImageView btFind;
    EditText etPhone;
    EditText etPwd;
    EditText etPwdmessage;
    TextView verificationCode;
    ViewGroup loginLayout;
    TextView messageLogin;
    TextView pswLogin;


    /**
     * Both values are read at click time. strPwd holds the password or the SMS code, depending on
     * pswOrMessage.
     */
    String strPhone, strPwd;
    /**
     * True means password mode and false means SMS-code mode. It is toggled only by the
     * messageLogin click and is passed as the third argument of preLogin.login.
     */
    boolean pswOrMessage=true;


    /**
     * Set to this in onCreate. It is the Toast context inside the verification-code callbacks.
     */
    LoginActivity instance;
    private XdshApplication app;
    /**
     * Progress dialog for the APK download. updateStart shows it, setProgressBar rewrites its
     * text, and updateComplete or updateError dismisses it.
     */
    ShapeLoadingDialog shapeLoadingDialog;
    Dialog cycle;               // 圆环等待窗体
    /**
     * Set to true only in onLoginSuccess, just before finish. This lets onDestroy keep the
     * NetworkState singleton when the user leaves for MainActivity.
     */
    boolean jumped;             // 是否已跳转到主界面
    View cycle_view;            // 圆环View
    // 更新相关
    boolean isForcible; // 是否强制更新
    /**
     * Emitter supplied by the presenter; emitting true lets its update stream continue. It is null
     * until showForcibleDialog runs, hence the null checks before use.
     */
    Emitter emitterAppUpdate;
    IPreLoginBase preLogin;             // 登录
    IPreDownloadApp preDownloadApp;     // 更新

    InputMethodManager imm;

    /**
     * Length of the resend countdown in seconds. With 60, the label counts from 60s down to 1s.
     */
    int countDownNum =60;
    /**
     * Held so the countdown can be cancelled when the code request fails or in onDestroy. It is
     * null whenever no countdown is running.
     */
    Disposable disposeCountDown;
    /**
     * Kept as a field so that its own close listener can reach it.
     */
    CommonDialog showMaintain;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppStatusManager.getInstance().setAppStatus(1);
        // Android requires window features to be requested before setContentView, so this line
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 不要标题
        setContentView(R.layout.activity_login);
        // Runs LoginActivity$$ViewBinder.bind to fill the view fields. initView and
        // loginByShortMessage dereference those fields, so they must run after this call.
        ButterKnife.bind(this);
        initView();
        // Used by the verification-code click to hide the keyboard. It must be set before that
        // listener can fire.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 被推下线提示
        if (getIntent().getBooleanExtra("pushedDown", false))
            new AlertDialog.Builder(this)
                    .setTitle("系统提示")
                    .setMessage("当前账号在另一台设备登录，请重新登录")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        // The button only closes the alert; nothing else follows.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();


        app = XdshApplication.getInstance();
        instance = this;
        // The single PreLogin object is stored as preLogin and cast to IPreDownloadApp. Update
        // accept, refuse and break calls therefore reach the same instance that handles login. The
        // cast throws ClassCastException if PreLogin lacks that interface.
        preDownloadApp = (IPreDownloadApp) (preLogin = new PreLogin(this, this)); // 同一个 Presenter 同时负责登录和更新
        jumped = false;



        // Attaches the verification-code click handler. The handler uses imm, which is set above.
        loginByShortMessage();
    }

    private void initView() {
        // Password mode is the starting mode (pswOrMessage is true). The SMS code field and its
        // request button therefore start hidden.
        etPwdmessage.setVisibility(View.GONE);
        verificationCode.setVisibility(View.GONE);

        // Waiting dialog, shown when a login is submitted and by showCycle.
        cycle = new Dialog(this, R.style.cycle_dialog);// 创建自定义样式dialog
        cycle_view = LayoutInflater.from(this).inflate(R.layout.login_view, null);
        cycle.setContentView(cycle_view);
        // Touching outside does not close the dialog. Back still cancels it, and the cancel
        // listener does nothing about the login in progress.
        cycle.setCanceledOnTouchOutside(false);
        cycle.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        shapeLoadingDialog = new ShapeLoadingDialog(this);
        shapeLoadingDialog.setCanceledOnTouchOutside(false); // 点击外部不取消

        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        // The password variation masks what is typed.
        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        btLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both inputs are trimmed, so input made only of spaces counts as empty in the
                // checks below.
                strPhone = etPhone.getText().toString().trim();
                if (pswOrMessage){
                    strPwd = etPwd.getText().toString().trim();
                }else if (!pswOrMessage){
                    strPwd = etPwdmessage.getText().toString().trim();
                }

                // Rules are checked in this order: empty phone, length other than 11, empty
                // password or code. Only the first failing rule shows a Toast; for example, a
                // 10-digit number with no password reports only the number error. Any 11
                // characters pass here, unlike the stricter pattern used for code requests.
                if (strPhone.equals("")) {
                    Toast.makeText(app, "手机号不能为空！", Toast.LENGTH_SHORT).show();
                } else if (strPhone.length() != 11) {
                    Toast.makeText(app, "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
                } else if (strPwd.equals("")) {
                    if (pswOrMessage){
                        Toast.makeText(app, "密码不能为空！", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(app, "验证码不能为空！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 启动等待圈
                    cycle.show();
                    // Every login result callback (namePasswordError, netNotConnect,
                    // onLoginSuccess, onLoginFail) dismisses this cycle dialog.
                    // login() takes the flag as needNetWorkAlways: false goes to loginByCode only
                    // while no session is saved, so the code mode drops the saved one first.
                    if (!pswOrMessage)
                        getSharedPreferences("historyUser", MODE_PRIVATE).edit().putString("Status", "N").putString("Token", "th800").commit();
                    // commit() writes synchronously, so the reset Status and Token are already
                    // saved when login runs in code mode.
                    preLogin.login(strPhone, strPwd, pswOrMessage);
                }
            }

        });

        btRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                // finish() takes login off the back stack, so leaving registration does not return
                // here.
                finish();
            }
        });

        btFind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,
                        PasswordFindActivity.class);
                // Request code 2 is matched in onActivityResult to prefill the phone number
                // returned by password recovery.
                startActivityForResult(intent, 2);
            }
        });
        messageLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current mode is read from this link's text. The labels must therefore keep
                // swapping exactly as below: 短信登录 switches to SMS mode, and any other text
                // switches back to password mode.
                if (messageLogin.getText().toString().equals("短信登录")){
                    messageLogin.setText("密码登录");
                    pswLogin.setText("短信登录");
                    pswOrMessage=false;
                    etPwd.setVisibility(View.GONE);
                    etPwdmessage.setVisibility(View.VISIBLE);
                    verificationCode.setVisibility(View.VISIBLE);
                }else {
                    messageLogin.setText("短信登录");
                    pswLogin.setText("密码登录");
                    pswOrMessage=true;
                    etPwd.setVisibility(View.VISIBLE);
                    etPwdmessage.setVisibility(View.GONE);
                    verificationCode.setVisibility(View.GONE);
                }
            }
        });
        tvprivacyagreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LoginActivity.this,PrivacyAgreementActivity.class);
                // The activity is not finished, so back returns to the login screen.
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 for request 2 carries a phone number to prefill. The installer's
        // request is handled by the branch below.
        if (requestCode == 2 && resultCode == 1) {
            // 找回密码返回的手机号
            String str = data.getStringExtra("strPhone");
            etPhone.setText(str);
        } else if (requestCode == SystemCall.INSTALL_REQUEST) {
            // 只有在强制更新时，才会退出程序
            // 非强制更新时，取消退出
            if (isForcible) {
                finish();
            } else {
                if (emitterAppUpdate != null)
                    emitterAppUpdate.onNext(true);// 跳出更新流
            }
        }
    }

    /**
     * 展示新版本更新提示
     *
     * @param isForcible   是否强制升级
     */
    @Override
    public void showForcibleDialog(boolean isForcible, final Emitter emitterAppUpdate) {
        // Both values are kept for callbacks that run after this dialog closes: onActivityResult,
        // the cancel listener in updateStart, and updateError.
        this.isForcible = isForcible;
        this.emitterAppUpdate = emitterAppUpdate;
        // This branch never emits on the update flow. Confirm dismisses the dialog and starts the
        // download; decline or back-cancel finishes the activity.
        if (isForcible) {// 强制更新 - 一键取消按钮
            CommonDialog dialog = new CommonDialog(this, R.style.dialogCommon
                    , "有新版本，是否立即更新？"
                    , new CommonDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {// 立即更新
                        dialog.dismiss();
                        preDownloadApp.acceptUpdateApp();
                    } else {// 退出应用
                        finish();
                    }
                }
            })
                    .setNegativeButton("退出");
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            dialog.show();
        } else { // 普通更新 - 两个按钮
            // Every exit releases the flow except confirm. Decline calls refuseUpdateApp and then
            // emits true, and back-cancel emits true. Confirm starts the download and leaves the
            // release to updateError or to the installer's return.
            CommonDialog dialog = new CommonDialog(this, R.style.dialogCommon
                    , "有新版本，是否立即更新？"
                    , new CommonDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {// 更新应用
                        preDownloadApp.acceptUpdateApp();
                    } else {// 取消更新，控制emitter放行
                        preDownloadApp.refuseUpdateApp();
                        emitterAppUpdate.onNext(true);
                    }
                    // The dialog is dismissed for both choices, unlike the forcible dialog, where
                    // only confirm dismisses it.
                    dialog.dismiss();
                }
            }).setTitle("提示");
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (emitterAppUpdate != null)
                        emitterAppUpdate.onNext(true);// 跳出更新流
                }
            });
            dialog.show();
        }
    }


    /**
     * 更新开始
     */
    @Override
    public void updateStart() {
        if (shapeLoadingDialog == null) return;
        shapeLoadingDialog.setLoadingText("下载中... 0%");
        // Cancelling the progress dialog aborts the download through downloadAppBreak. For a
        // forcible update it also closes the activity; otherwise no true is emitted here.
        shapeLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                preDownloadApp.downloadAppBreak();
                if (isForcible) finish();
            }
        });
        shapeLoadingDialog.show();
    }

    /**
     * 设置下载进度
     */
    @Override
    public void setProgressBar(final float percent) {
        // Posted with runOnUiThread, so any thread can report progress. percent is a fraction:
        // 0.457 becomes 45.7, and the int cast shows 45%.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shapeLoadingDialog != null)
                    shapeLoadingDialog.setLoadingText("下载中... " + (int) (percent * 100) + "%");
            }
        });
    }

    /**
     * 更新完成，开始安装
     */
    @Override
    public void updateComplete(String paths) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shapeLoadingDialog != null)
                    shapeLoadingDialog.dismiss();
            }
        });

        File file = new File(paths);
        // Installation starts only when the path names an existing regular file. Otherwise neither
        // an emit nor a finish happens here.
        if (file.isFile()) {
            SystemCall.installApk(file, this);
        }
    }

    /**
     * 更新失败
     */
    @Override
    public void updateError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shapeLoadingDialog != null)
                    shapeLoadingDialog.dismiss();
            }
        });

        // Same choice as the installer return in onActivityResult: a forcible update closes the
        // screen, and a normal one emits true.
        if (isForcible) {
            finish();
        } else {
            if (emitterAppUpdate != null)
                emitterAppUpdate.onNext(true);// 跳出更新流
        }
    }

    @Override
    public void showCycle() {
        // Posted with runOnUiThread, so the presenter may call it from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cycle != null)
                    cycle.show();
            }
        });
    }

    @Override
    public void namePasswordError() {
        // Unlike netNotConnect and onLoginSuccess, this callback and onLoginFail touch the UI
        // directly, so they must be called on the main thread.
        Toast.makeText(app, "用户名或密码错误！", Toast.LENGTH_SHORT).show();
        if (cycle != null)
            cycle.dismiss();
    }

    @Override
    public void netNotConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, "无网络连接，请检查网络！", Toast.LENGTH_SHORT).show();
                if (cycle != null)
                    cycle.dismiss();
            }
        });
    }

    @Override
    public void onLoginSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, "登录成功！", Toast.LENGTH_SHORT).show();
                if (cycle != null)
                    cycle.dismiss();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                // jumped is set before finish, so onDestroy, which runs after it, skips tearing
                // down NetworkState.
                jumped = true;
                finish();
            }
        });
    }

    @Override
    public void onLoginFail(String msg) {
        Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        if (cycle != null)
            cycle.dismiss();
    }

    @Override
    public void setPhoneText(String phone) {
        if (etPhone != null)
            etPhone.setText(phone);
    }

    @Override
    public void setPwdText(String pwd) {
        if (etPwd != null)
            etPwd.setText(pwd);
    }

    private void loginByShortMessage() {
        verificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                imm.hideSoftInputFromWindow(verificationCode.getWindowToken(), 0);
                // The number is not trimmed here, unlike in the login click, so surrounding spaces
                // make the pattern fail.
                strPhone = etPhone.getText().toString();
                // The number needs a leading 1 followed by exactly 10 more digits. For example,
                // 13812345678 passes, while 23812345678 and 1381234567 fail.
                boolean isMobile = Pattern.matches("^1\\d{10}$", strPhone);
                if (isMobile) {
                    // The countdown starts before the request and disables the button, so repeated
                    // taps send nothing. Either callback below stops the countdown when the
                    // request fails.
                    startVerificationCountdown();
                    Consumer<RetrofitResultUtils> onSuccess = new Consumer<RetrofitResultUtils>() {
                        @Override
                        public void accept(RetrofitResultUtils resultUtils) throws Exception {
                            // A result of -1 shows the remark and resets the button. Any other
                            // result leaves the countdown running.
                            if (resultUtils.getResult() == -1) {
                                Toast.makeText(instance, resultUtils.getRemark(), Toast.LENGTH_SHORT).show();
                                stopVerificationCountdown();
                            }
                        }
                    };
                    Consumer<Throwable> onError = new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(instance, "请检测网络连接", Toast.LENGTH_SHORT).show();
                            stopVerificationCountdown();
                        }
                    };
                    // The string "3" is passed as is. Callbacks are delivered on the main thread,
                    // which their Toasts and view updates need.
                    NetworkRequests.getInstance().requestVerifyCode(strPhone, "3", onSuccess, onError, AndroidSchedulers.mainThread());

                } else {
                    Toast.makeText(instance, "请填写正确的11位手机号!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * interval emits 0, 1, 2 and so on, one second apart. take(countDownNum) keeps 60 of them, and
     * completion after the last tick restores the button.
     */
    private void startVerificationCountdown() {
        // The button stays unclickable for the whole countdown; only stopVerificationCountdown
        // makes it clickable again.
        verificationCode.setClickable(false);
        // 倒计时
        disposeCountDown = Flowable.interval(1, TimeUnit.SECONDS)
                .take(countDownNum)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // With countDownNum 60, aLong 0 shows 60s and aLong 59 shows 1s.
                        verificationCode.setText((countDownNum - aLong) + "s后可重新获取");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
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
     * 获取验证码失败或倒计时结束时停止倒计时
     */
    private void stopVerificationCountdown() {
        // Reached from countdown completion, countdown error, a failed request and a network
        // error. Clearing the field makes a second call skip the dispose.
        verificationCode.setText("获取验证码");
        verificationCode.setClickable(true);
        if (disposeCountDown != null) {
            disposeCountDown.dispose();
            disposeCountDown = null;
        }
    }

    @Override
    public void showMaintainDialog() {
        // Either button finishes the activity and then calls System.exit(0).
        showMaintain = new CommonDialog(this, R.style.dialogCommon
                , "后台服务升级，请稍后登录"
                , new CommonDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {// 确定 - 取消告警，退出应用
                    LoginActivity.this.finish();
                    System.exit(0);
                } else {
                    LoginActivity.this.finish();
                    System.exit(0);
                }
                showMaintain.dismiss();
                showMaintain = null;
            }
        });
        showMaintain.show();
    }

    @Override
    public void showPermissionsRequest(final Emitter emitter) {
        RxPermissions rxPermissions = new RxPermissions(this);
        // All four permissions are requested together, and RxPermissions emits one Boolean that is
        // true only if every permission is granted. Granting lets the presenter's flow continue;
        // any refusal closes the screen.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, // 存储
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,                    // 获取唯一设备识别码
                Manifest.permission.ACCESS_FINE_LOCATION)                 // 位置
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            emitter.onNext(true);
                        } else {
                            Toast.makeText(LoginActivity.this, "未授权权限，APP无法使用", Toast.LENGTH_SHORT).show();
                            LoginActivity.this.finish();
                        }
                    }
                });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // NetworkState is destroyed only when the activity closes without a successful login; it
        // is kept when jumped is true.
        if(!jumped)
        NetworkState.getInstance().destroy();
        if (preLogin != null)
            preLogin.destroy();
        // Stops a running countdown so its ticks no longer update verificationCode after the
        // activity is destroyed.
        if (disposeCountDown != null) {
            disposeCountDown.dispose();
            disposeCountDown = null;
        }
        // Dismissing before clearScene keeps the dialog window from outliving the destroyed
        // activity.
        shapeLoadingDialog.dismiss();
        shapeLoadingDialog.clearScene();

        // 内存泄漏检测
        XdshApplication.getRefWatcher().watch(this);
    }
}
