/*
 * Connects the device-settings layout to DeviceSetting. bind looks up ten views by id and stores
 * each in its field with the field's type. It attaches a click listener to nine of them and leaves
 * ivBradgeFirmware without one. Every listener forwards the tapped view to the activity's single
 * onViewClicked, which tells the views apart by id, and unbind nulls all ten fields.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.example.th802.R;

public class DeviceSetting$$ViewBinder<T extends DeviceSetting> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description names both the field and the method, so a missing id reports what depended
    // on it. findRequiredView fails here rather than returning null.
    view = finder.findRequiredView(source, R.id.ivBack, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = finder.castView(view, R.id.ivBack, "field 'ivBack'");
    // DebouncingOnClickListener ignores clicks on debounced views until the main thread has
    // processed the one already handled, so a quick double tap does not, for example, open the
    // same screen twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.rlBindDevice, "field 'rlBindDevice' and method 'onViewClicked'");
    target.rlBindDevice = finder.castView(view, R.id.rlBindDevice, "field 'rlBindDevice'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.rlClockAdjust, "field 'rlClockAdjust' and method 'onViewClicked'");
    target.rlClockAdjust = finder.castView(view, R.id.rlClockAdjust, "field 'rlClockAdjust'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.rlSetScreenTheme, "field 'rlSetScreenTheme' and method 'onViewClicked'");
    target.rlSetScreenTheme = finder.castView(view, R.id.rlSetScreenTheme, "field 'rlSetScreenTheme'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.rlFirmwareUpdate, "field 'rlFirmwareUpdate' and method 'onViewClicked'");
    target.rlFirmwareUpdate = finder.castView(view, R.id.rlFirmwareUpdate, "field 'rlFirmwareUpdate'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.rlDataSyn, "field 'rlDataSyn' and method 'onViewClicked'");
    target.rlDataSyn = finder.castView(view, R.id.rlDataSyn, "field 'rlDataSyn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    // The toggle buttons go through the same debounced listener. Their checked state has already
    // flipped by the time onViewClicked runs.
    view = finder.findRequiredView(source, R.id.tbLeftHand, "field 'tbLeftHand' and method 'onViewClicked'");
    target.tbLeftHand = finder.castView(view, R.id.tbLeftHand, "field 'tbLeftHand'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.canUseGPRS, "field 'canUseGPRS' and method 'onViewClicked'");
    target.canUseGPRS = finder.castView(view, R.id.canUseGPRS, "field 'canUseGPRS'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    // This image only anchors the firmware badge in DeviceSetting, so it gets a field but no
    // listener.
    view = finder.findRequiredView(source, R.id.ivBradgeFirmware, "field 'ivBradgeFirmware'");
    target.ivBradgeFirmware = finder.castView(view, R.id.ivBradgeFirmware, "field 'ivBradgeFirmware'");
    view = finder.findRequiredView(source, R.id.rlChargeDevice, "field 'rlChargeDevice' and method 'onViewClicked'");
    target.rlChargeDevice = finder.castView(view, R.id.rlChargeDevice, "field 'rlChargeDevice'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
  }

  /**
   * Only the fields are cleared; the listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.ivBack = null;
    target.rlBindDevice = null;
    target.rlClockAdjust = null;
    target.rlSetScreenTheme = null;
    target.rlFirmwareUpdate = null;
    target.rlDataSyn = null;
    target.tbLeftHand = null;
    target.canUseGPRS = null;
    target.ivBradgeFirmware = null;
    target.rlChargeDevice = null;
  }
}
