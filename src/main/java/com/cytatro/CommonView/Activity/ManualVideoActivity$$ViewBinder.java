/*
 * Binds ManualVideoActivity's title text and back icon from its layout and throws if either id is
 * missing; the player view is not bound here, and unbind nulls the two fields again.
 */
package com.cytatro.CommonView.Activity;

import butterknife.ButterKnife;

import com.example.th802.R;

public class ManualVideoActivity$$ViewBinder<T extends com.cytatro.CommonView.Activity.ManualVideoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.tvTitle = finder.castView(finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'"), R.id.tvTitle, "field 'tvTitle'");
    target.ivBack = finder.castView(finder.findRequiredView(source, R.id.ivBack, "field 'ivBack'"), R.id.ivBack, "field 'ivBack'");
  }

  @Override public void unbind(T target) {
    target.tvTitle = null;
    target.ivBack = null;
  }
}
