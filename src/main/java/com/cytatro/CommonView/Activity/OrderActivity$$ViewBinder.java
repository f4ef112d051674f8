/*
 * Binds the back image and four toggle buttons of the order screen into an OrderActivity and sends
 * every one of their clicks to its single onViewClicked method, which tells them apart by view id.
 * bind searches the views inflated from the source, so it only works after the content view is
 * set. unbind clears the same five fields.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.example.th802.R;

public class OrderActivity$$ViewBinder<T extends OrderActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If the id is missing from the layout, findRequiredView fails with an error that includes
    // this description, so renaming an id in the XML breaks at bind time rather than at click
    // time.
    view = finder.findRequiredView(source, R.id.backClickAdjust, "field 'backClickAdjust' and method 'onViewClicked'");
    target.backClickAdjust = finder.castView(view, R.id.backClickAdjust, "field 'backClickAdjust'");
    // ButterKnife's DebouncingOnClickListener ignores a click that follows another before the
    // first has been handled, so a fast double tap does not flip a setting twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tbShowModeWatch, "field 'tbShowModeWatch' and method 'onViewClicked'");
    target.tbShowModeWatch = finder.castView(view, R.id.tbShowModeWatch, "field 'tbShowModeWatch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tbShowModePatch, "field 'tbShowModePatch' and method 'onViewClicked'");
    target.tbShowModePatch = finder.castView(view, R.id.tbShowModePatch, "field 'tbShowModePatch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.isOpenInfo, "field 'isOpenInfo' and method 'onViewClicked'");
    target.isOpenInfo = finder.castView(view, R.id.isOpenInfo, "field 'isOpenInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.isSaveSN, "field 'isSaveSN' and method 'onViewClicked'");
    target.isSaveSN = finder.castView(view, R.id.isSaveSN, "field 'isSaveSN'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override public void unbind(T target) {
    // Dropping the references lets the views be collected even if the activity object stays alive.
    target.backClickAdjust = null;
    target.tbShowModeWatch = null;
    target.tbShowModePatch = null;
    target.isOpenInfo = null;
    target.isSaveSN = null;
  }
}
