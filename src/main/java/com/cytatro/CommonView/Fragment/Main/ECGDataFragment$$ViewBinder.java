/*
 * Binds the calendar and the ECG list of an ECGDataFragment from its inflated layout, failing
 * through the finder if either id is absent. unbind clears both fields so the fragment no longer
 * holds the views.
 */
package com.cytatro.CommonView.Fragment.Main;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.CommonView.Tools.view.CircleCalendarView;

public class ECGDataFragment$$ViewBinder<T extends ECGDataFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each view is looked up as required and then cast to the field's type; the quoted text names
    // the field in error messages.
    view = finder.findRequiredView(source, R.id.calendar, "field 'circleCalendarView'");
    target.circleCalendarView = finder.castView(view, R.id.calendar, "field 'circleCalendarView'");
    view = finder.findRequiredView(source, R.id.ecgList, "field 'lvEcg'");
    target.lvEcg = finder.castView(view, R.id.ecgList, "field 'lvEcg'");
  }

  @Override public void unbind(T target) {
    target.circleCalendarView = null;
    target.lvEcg = null;
  }
}
