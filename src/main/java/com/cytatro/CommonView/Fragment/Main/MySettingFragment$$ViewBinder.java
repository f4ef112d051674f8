/*
 * Binds the settings fragment's views once its layout is inflated. bind looks up each view by id
 * in the given source, stores the ones the fragment keeps as fields, and sends clicks on every
 * clickable one to the fragment's single onViewClicked handler, which tells them apart by view id.
 * unbind clears the stored fields when the view goes away. The ids set up here must match the
 * cases that onViewClicked switches on.
 */
package com.cytatro.CommonView.Fragment.Main;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.example.th802.R;

public class MySettingFragment$$ViewBinder<T extends com.cytatro.CommonView.Fragment.Main.MySettingFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. Each findRequiredView call fails with the quoted
    // description if the id is not in the layout, so a missing view stops binding at that point.
    View view;
    view = (View) finder.findRequiredView(source, R.id.txtTil, "field 'txtTil' and method 'onViewClicked'");
    target.txtTil = finder.castView(view, R.id.txtTil, "field 'txtTil'");
    // ButterKnife's debouncing listener drops extra clicks that arrive before it re-enables
    // itself, so a fast double tap is delivered once. Separate taps on the title still reach the
    // fragment's tap counter one by one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlDeveloper, "field 'developer' and method 'onViewClicked'");
    target.developer = finder.castView(view, R.id.rlDeveloper, "field 'developer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlUserInfo, "field 'userInfo' and method 'onViewClicked'");
    target.userInfo = finder.castView(view, R.id.rlUserInfo, "field 'userInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlDeviceSetting, "field 'deviceSetting' and method 'onViewClicked'");
    target.deviceSetting = finder.castView(view, R.id.rlDeviceSetting, "field 'deviceSetting'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The three badge anchors are only stored, not made clickable. The fragment later attaches
    // badge overlays to them.
    view = (View) finder.findRequiredView(source, R.id.ivBadgeApp, "field 'badgeApp'");
    target.badgeApp = finder.castView(view, R.id.ivBadgeApp, "field 'badgeApp'");
    view = (View) finder.findRequiredView(source, R.id.ivBadgeDevice, "field 'badgeDevice'");
    target.badgeDevice = finder.castView(view, R.id.ivBadgeDevice, "field 'badgeDevice'");
    view = (View) finder.findRequiredView(source, R.id.ivBadgeTalk, "field 'badgeTalk'");
    target.badgeTalk = finder.castView(view, R.id.ivBadgeTalk, "field 'badgeTalk'");
    // From here on, the rows get no field in the fragment, only a click route, so unbind has
    // nothing to clear for them.
    view = (View) finder.findRequiredView(source, R.id.rlAppUpdate, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlClearCache, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlAboutUs, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlManual, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlProtocol, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.rlTalk, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the seven stored fields are cleared. The click listeners set in bind are not removed
    // here.
    target.txtTil = null;
    target.developer = null;
    target.userInfo = null;
    target.deviceSetting = null;
    target.badgeApp = null;
    target.badgeDevice = null;
    target.badgeTalk = null;
  }
}
