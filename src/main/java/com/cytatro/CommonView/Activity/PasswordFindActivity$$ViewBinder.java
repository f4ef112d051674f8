/*
 * Looks up the back, get-code and confirm buttons and the four text fields of the password-reset
 * layout and stores them in a PasswordFindActivity. No click listeners are installed here, so the
 * activity attaches its own after binding.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;

import com.example.th802.R;

public class PasswordFindActivity$$ViewBinder<T extends PasswordFindActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The field btBack is bound to the layout id "back"; the id, not the field name, decides which
    // view is found.
    view = finder.findRequiredView(source, R.id.back, "field 'btBack'");
    target.btBack = finder.castView(view, R.id.back, "field 'btBack'");
    view = finder.findRequiredView(source, R.id.VerCode_Get, "field 'btGet'");
    target.btGet = finder.castView(view, R.id.VerCode_Get, "field 'btGet'");
    view = finder.findRequiredView(source, R.id.Sure, "field 'btSure'");
    target.btSure = finder.castView(view, R.id.Sure, "field 'btSure'");
    view = finder.findRequiredView(source, R.id.usr, "field 'etPhone'");
    target.etPhone = finder.castView(view, R.id.usr, "field 'etPhone'");
    view = finder.findRequiredView(source, R.id.VerCode, "field 'etCode'");
    target.etCode = finder.castView(view, R.id.VerCode, "field 'etCode'");
    view = finder.findRequiredView(source, R.id.Pwd, "field 'etPwd'");
    target.etPwd = finder.castView(view, R.id.Pwd, "field 'etPwd'");
    view = finder.findRequiredView(source, R.id.Pwd1, "field 'etPwdSure'");
    target.etPwdSure = finder.castView(view, R.id.Pwd1, "field 'etPwdSure'");
  }

  /**
   * Nulls all seven references so the views can be collected after unbinding.
   */
  @Override public void unbind(T target) {
    target.btBack = null;
    target.btGet = null;
    target.btSure = null;
    target.etPhone = null;
    target.etCode = null;
    target.etPwd = null;
    target.etPwdSure = null;
  }
}
