/*
 * Looks up each login-screen view by its resource id in the given source, casts it to its widget
 * type and stores it in the matching field of a LoginActivity. unbind clears the same eleven
 * fields. ButterKnife.bind(this) in the activity's onCreate runs bind, so every field is set
 * before initView reads it.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;

/**
 * T is generic, so a subclass of LoginActivity can use this binder too. The activity fields are
 * assigned directly, which is why the activity does not declare them private.
 */
public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from the source, and the quoted field
        // description names the field in that error. A layout missing any of these ids therefore
        // stops binding at that view.
        view = finder.findRequiredView(source, R.id.privacyagreement, "field 'tvprivacyagreement'");
        target.tvprivacyagreement = (TextView) finder.castView(view, R.id.privacyagreement, "field 'tvprivacyagreement'");
        view = finder.findRequiredView(source, R.id.register, "field 'btRegister'");
        target.btRegister = (Button) finder.castView(view, R.id.register, "field 'btRegister'");
        view = finder.findRequiredView(source, R.id.login, "field 'btLogin'");
        target.btLogin = (Button) finder.castView(view, R.id.login, "field 'btLogin'");
        // The ImageView with id main_img_sign3 is bound as btFind. The activity uses it to open
        // password recovery.
        view = finder.findRequiredView(source, R.id.main_img_sign3, "field 'btFind'");
        target.btFind = (ImageView) finder.castView(view, R.id.main_img_sign3, "field 'btFind'");
        view = finder.findRequiredView(source, R.id.usr, "field 'etPhone'");
        target.etPhone = (EditText) finder.castView(view, R.id.usr, "field 'etPhone'");
        view = finder.findRequiredView(source, R.id.pwd, "field 'etPwd'");
        target.etPwd = (EditText) finder.castView(view, R.id.pwd, "field 'etPwd'");
        view = finder.findRequiredView(source, R.id.pwdmessage, "field 'etPwdmessage'");
        target.etPwdmessage = (EditText) finder.castView(view, R.id.pwdmessage, "field 'etPwdmessage'");
        view = finder.findRequiredView(source, R.id.getVerificationcode, "field 'verificationCode'");
        target.verificationCode = (TextView) finder.castView(view, R.id.getVerificationcode, "field 'verificationCode'");
        view = finder.findRequiredView(source, R.id.LoginLayout, "field 'loginLayout'");
        target.loginLayout = (ViewGroup) finder.castView(view, R.id.LoginLayout, "field 'loginLayout'");
        view = finder.findRequiredView(source, R.id.messagelogin, "field 'messageLogin'");
        target.messageLogin = (TextView) finder.castView(view, R.id.messagelogin, "field 'messageLogin'");
        // The view with id txt1 becomes pswLogin, the label the activity rewrites when it switches
        // between password and SMS-code modes.
        view = finder.findRequiredView(source, R.id.txt1, "field 'pswLogin'");
        target.pswLogin = (TextView) finder.castView(view, R.id.txt1, "field 'pswLogin'");
    }

    @Override
    public void unbind(T target) {
        // Nulling every field drops the activity's references to its views once it is unbound.
        target.tvprivacyagreement = null;
        target.btRegister = null;
        target.btLogin = null;
        target.btFind = null;
        target.etPhone = null;
        target.etPwd = null;
        target.etPwdmessage = null;
        target.verificationCode = null;
        target.loginLayout = null;
        target.messageLogin = null;
        target.pswLogin = null;
    }
}
