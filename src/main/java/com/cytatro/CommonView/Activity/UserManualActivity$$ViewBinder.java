/*
 * Binds UserManualActivity's back image and expandable manual list to views found by id in a
 * source object, and nulls both fields on unbind. The bind fails if either view is missing or is
 * not of the cast type.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.example.th802.R;

public class UserManualActivity$$ViewBinder<T extends UserManualActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivBack, "field 'ivBack'");
    target.ivBack = (ImageView) finder.castView(view, R.id.ivBack, "field 'ivBack'");
    view = finder.findRequiredView(source, R.id.elvDeviceManual, "field 'elvDeviceManual'");
    target.elvDeviceManual = (ExpandableListView) finder.castView(view, R.id.elvDeviceManual, "field 'elvDeviceManual'");
  }

  /**
   * Clears the same two fields that bind assigned.
   */
  @Override public void unbind(T target) {
    target.ivBack = null;
    target.elvDeviceManual = null;
  }
}
