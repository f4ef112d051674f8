/*
 * Binds McuUpdateActivity's wave progress view, centre label, two progress texts and update log
 * from the layout, and sends clicks on the wave view to onViewClicked. Each lookup is required, so
 * a missing id fails at bind time; unbind nulls the five fields but leaves the click listener
 * attached to the view.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.example.th802.R;

public class McuUpdateActivity$$ViewBinder<T extends com.cytatro.CommonView.Activity.McuUpdateActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.waterWaveProgress1, "field 'water' and method 'onViewClicked'");
    target.water = finder.castView(view, R.id.waterWaveProgress1, "field 'water'");
    // The debouncing listener ignores further taps until it re-enables itself, so a quick double
    // tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.textCenter = finder.castView(finder.findRequiredView(source, R.id.text_center, "field 'textCenter'"), R.id.text_center, "field 'textCenter'");
    target.progressLog = finder.castView(finder.findRequiredView(source, R.id.progress_log, "field 'progressLog'"), R.id.progress_log, "field 'progressLog'");
    target.progressChange = finder.castView(finder.findRequiredView(source, R.id.progress_change, "field 'progressChange'"), R.id.progress_change, "field 'progressChange'");
    target.uplog = finder.castView(finder.findRequiredView(source, R.id.uplog, "field 'uplog'"), R.id.uplog, "field 'uplog'");
  }

  @Override public void unbind(T target) {
    target.water = null;
    target.textCenter = null;
    target.progressLog = null;
    target.progressChange = null;
    target.uplog = null;
  }
}
