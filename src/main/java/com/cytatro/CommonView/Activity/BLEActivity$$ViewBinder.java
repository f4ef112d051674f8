/*
 * Connects the fourteen view fields of BLEActivity to the views in its layout, and releases them
 * again. bind looks up each view by resource id in the source through the Finder and casts it to
 * the field's type; findRequiredView fails when a required view is missing. unbind sets the same
 * fields back to null. bind has to run before the activity reads any of these fields, so
 * BLEActivity calls ButterKnife.bind directly after setContentView.
 */
package com.cytatro.CommonView.Activity;

import butterknife.ButterKnife;

import com.example.th802.R;

public class BLEActivity$$ViewBinder<T extends BLEActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each description string names the target field, so a view that is missing or of the wrong type
   * is reported against the field that could not be filled.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    target.bleList = finder.castView(finder.findRequiredView(source, R.id.blelist, "field 'bleList'"), R.id.blelist, "field 'bleList'");
    target.tvDeviceName = finder.castView(finder.findRequiredView(source, R.id.deviceName, "field 'tvDeviceName'"), R.id.deviceName, "field 'tvDeviceName'");
    target.tvDeviceMac = finder.castView(finder.findRequiredView(source, R.id.deviceMac, "field 'tvDeviceMac'"), R.id.deviceMac, "field 'tvDeviceMac'");
    target.tvDeviceSN = finder.castView(finder.findRequiredView(source, R.id.deviceSN, "field 'tvDeviceSN'"), R.id.deviceSN, "field 'tvDeviceSN'");
    target.tvTime = finder.castView(finder.findRequiredView(source, R.id.time, "field 'tvTime'"), R.id.time, "field 'tvTime'");
    target.ivDotLine = finder.castView(finder.findRequiredView(source, R.id.dot_line, "field 'ivDotLine'"), R.id.dot_line, "field 'ivDotLine'");
    // The field name differs from the layout id here: notice is the view with id findDevice.
    target.notice = finder.castView(finder.findRequiredView(source, R.id.findDevice, "field 'notice'"), R.id.findDevice, "field 'notice'");
    target.verticalLine = finder.castView(finder.findRequiredView(source, R.id.verticalLine, "field 'verticalLine'"), R.id.verticalLine, "field 'verticalLine'");
    target.refresh = finder.castView(finder.findRequiredView(source, R.id.refresh, "field 'refresh'"), R.id.refresh, "field 'refresh'");
    target.tie = finder.castView(finder.findRequiredView(source, R.id.tie, "field 'tie'"), R.id.tie, "field 'tie'");
    target.bindNewDevice = finder.castView(finder.findRequiredView(source, R.id.bindnewdevice, "field 'bindNewDevice'"), R.id.bindnewdevice, "field 'bindNewDevice'");
    // bottomBack is the view with id back.
    target.bottomBack = finder.castView(finder.findRequiredView(source, R.id.back, "field 'bottomBack'"), R.id.back, "field 'bottomBack'");
    target.connectLoader = finder.castView(finder.findRequiredView(source, R.id.connectIcon, "field 'connectLoader'"), R.id.connectIcon, "field 'connectLoader'");
    // removeBind is the view with id unbind.
    target.removeBind = finder.castView(finder.findRequiredView(source, R.id.unbind, "field 'removeBind'"), R.id.unbind, "field 'removeBind'");
  }

  /**
   * Clears every field that bind filled, so the activity keeps no references to its views after
   * unbinding.
   */
  @Override public void unbind(T target) {
    target.bleList = null;
    target.tvDeviceName = null;
    target.tvDeviceMac = null;
    target.tvDeviceSN = null;
    target.tvTime = null;
    target.ivDotLine = null;
    target.notice = null;
    target.verticalLine = null;
    target.refresh = null;
    target.tie = null;
    target.bindNewDevice = null;
    target.bottomBack = null;
    target.connectLoader = null;
    target.removeBind = null;
  }
}
