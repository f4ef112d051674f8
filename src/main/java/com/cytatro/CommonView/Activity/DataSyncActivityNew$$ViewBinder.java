/*
 * Connects the data-sync screen's layout views to the DataSyncActivityNew fields. bind looks up
 * each of the five views by resource id and casts it to its field's type, and unbind nulls the
 * same five fields. bind has to run after the layout is set, because a view id that cannot be
 * found ends in an exception naming the field.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;

import com.example.th802.R;

public class DataSyncActivityNew$$ViewBinder<T extends DataSyncActivityNew> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source, and castView fails when the
    // view does not match the field type, so the layout and the field types must agree.
    view = finder.findRequiredView(source, R.id.pbvPercent, "field 'pbvPercent'");
    target.pbvPercent = finder.castView(view, R.id.pbvPercent, "field 'pbvPercent'");
    view = finder.findRequiredView(source, R.id.lvEcgGot, "field 'lvEcgGot'");
    target.lvEcgGot = finder.castView(view, R.id.lvEcgGot, "field 'lvEcgGot'");
    view = finder.findRequiredView(source, R.id.gettingName, "field 'gettingName'");
    target.gettingName = finder.castView(view, R.id.gettingName, "field 'gettingName'");
    view = finder.findRequiredView(source, R.id.syncButton, "field 'syncButton'");
    target.syncButton = finder.castView(view, R.id.syncButton, "field 'syncButton'");
    view = finder.findRequiredView(source, R.id.turnBack, "field 'turnBack'");
    target.turnBack = finder.castView(view, R.id.turnBack, "field 'turnBack'");
  }

  @Override public void unbind(T target) {
    target.pbvPercent = null;
    target.lvEcgGot = null;
    target.gettingName = null;
    target.syncButton = null;
    target.turnBack = null;
  }
}
