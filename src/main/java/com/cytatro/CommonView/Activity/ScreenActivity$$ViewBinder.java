/*
 * Connects the back button and the two theme panels of a ScreenActivity to its fields, and sends
 * all three taps to a single onViewClicked method, which tells them apart by view id. unbind nulls
 * the three fields, but the listeners stay on the views.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.example.th802.R;

public class ScreenActivity$$ViewBinder<T extends ScreenActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.back, "field 'back' and method 'onViewClicked'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
    // ButterKnife's DebouncingOnClickListener drops a second click that arrives before the main
    // thread has handled the first, so a rapid double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clicked
      ) {
        target.onViewClicked(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.showOne, "field 'showOne' and method 'onViewClicked'");
    target.showOne = finder.castView(view, R.id.showOne, "field 'showOne'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clicked
      ) {
        target.onViewClicked(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.showTwo, "field 'showTwo' and method 'onViewClicked'");
    target.showTwo = finder.castView(view, R.id.showTwo, "field 'showTwo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clicked
      ) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override public void unbind(T target) {
    target.back = null;
    target.showOne = null;
    target.showTwo = null;
  }
}
