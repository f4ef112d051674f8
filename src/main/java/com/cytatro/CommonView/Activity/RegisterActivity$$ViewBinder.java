/*
 * Binds the seven registration widgets of a RegisterActivity to its package-visible fields, and
 * unbind clears them again. bind must run before the activity touches any of those fields. unbind
 * resets each field to null so the views are no longer held.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;

import com.example.th802.R;

public class RegisterActivity$$ViewBinder<T extends RegisterActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the id is missing from the
    // inflated layout, so every id here must exist in the content view; castView then casts the
    // view to the field's declared type.
    view = finder.findRequiredView(source, R.id.back, "field 'btBack'");
    target.btBack = finder.castView(view, R.id.back, "field 'btBack'");
    view = finder.findRequiredView(source, R.id.VerCode_Get, "field 'btGetCode'");
    target.btGetCode = finder.castView(view, R.id.VerCode_Get, "field 'btGetCode'");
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

  @Override public void unbind(T target) {
    target.btBack = null;
    target.btGetCode = null;
    target.btSure = null;
    target.etPhone = null;
    target.etCode = null;
    target.etPwd = null;
    target.etPwdSure = null;
  }
}
