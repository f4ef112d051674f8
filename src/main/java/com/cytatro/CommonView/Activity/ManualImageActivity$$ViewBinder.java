/*
 * Binds ManualImageActivity's pager, title and back icon from its inflated layout into the
 * activity's fields, and throws at bind time if any of the three ids is missing.
 */
package com.cytatro.CommonView.Activity;

import butterknife.ButterKnife;

import com.example.th802.R;

public class ManualImageActivity$$ViewBinder<T extends com.cytatro.CommonView.Activity.ManualImageActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.vpManual = finder.castView(finder.findRequiredView(source, R.id.vpManual, "field 'vpManual'"), R.id.vpManual, "field 'vpManual'");
    target.tvTitle = finder.castView(finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'"), R.id.tvTitle, "field 'tvTitle'");
    target.ivBack = finder.castView(finder.findRequiredView(source, R.id.ivBack, "field 'ivBack'"), R.id.ivBack, "field 'ivBack'");
  }

  /**
   * Clearing the fields drops the activity's references to the views so they can be released with
   * the layout.
   */
  @Override public void unbind(T target) {
    target.vpManual = null;
    target.tvTitle = null;
    target.ivBack = null;
  }
}
