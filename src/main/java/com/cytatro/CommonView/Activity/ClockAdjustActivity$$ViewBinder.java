/*
 * Binds fourteen views from the inflated layout into the matching fields of a ClockAdjustActivity,
 * looking each one up by its resource id and casting it to the field's type. Nine of them also get
 * a debounced click listener, and each of those listeners forwards the clicked view to the one
 * method target.onViewClicked, which then branches on the view id. unbind clears the same fourteen
 * fields so the activity stops holding the views, but it does not remove the listeners from them.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.example.th802.R;

public class ClockAdjustActivity$$ViewBinder<T extends ClockAdjustActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the root that the finder searches for each id, and target is the activity whose
   * fields are filled in. Every lookup is required, so the layout must contain all fourteen ids.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at bind time if the id is missing from the layout, and the quoted
    // description names the field in that error. castView on the next line fails the same way if
    // the view's class does not fit the field's declared type.
    view = finder.findRequiredView(source, R.id.txtReminder, "field 'txtReminder'");
    target.txtReminder = finder.castView(view, R.id.txtReminder, "field 'txtReminder'");
    view = finder.findRequiredView(source, R.id.mutiProgress, "field 'mutiProgress'");
    target.mutiProgress = finder.castView(view, R.id.mutiProgress, "field 'mutiProgress'");
    view = finder.findRequiredView(source, R.id.backClickAdjust, "field 'backClickAdjust' and method 'onViewClicked'");
    target.backClickAdjust = finder.castView(view, R.id.backClickAdjust, "field 'backClickAdjust'");
    // A DebouncingOnClickListener ignores further clicks until the main thread has finished
    // handling the current one, so a quick double tap does not call onViewClicked twice for the
    // same press.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.imageClickAdjustWatch, "field 'imageClickAdjustWatch' and method 'onViewClicked'");
    target.imageClickAdjustWatch = finder.castView(view, R.id.imageClickAdjustWatch, "field 'imageClickAdjustWatch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.backgroundLeft, "field 'backgroundLeft' and method 'onViewClicked'");
    target.backgroundLeft = finder.castView(view, R.id.backgroundLeft, "field 'backgroundLeft'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    // Only the field is assigned here, with no listener, so clicks on this view never reach
    // onViewClicked.
    view = finder.findRequiredView(source, R.id.refreshLeft, "field 'refreshLeft'");
    target.refreshLeft = finder.castView(view, R.id.refreshLeft, "field 'refreshLeft'");
    view = finder.findRequiredView(source, R.id.backgroundRight, "field 'backgroundRight' and method 'onViewClicked'");
    target.backgroundRight = finder.castView(view, R.id.backgroundRight, "field 'backgroundRight'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.refreshRight, "field 'refreshRight'");
    target.refreshRight = finder.castView(view, R.id.refreshRight, "field 'refreshRight'");
    view = finder.findRequiredView(source, R.id.btCliclAdjustRight, "field 'btCliclAdjustRight' and method 'onViewClicked'");
    target.btCliclAdjustRight = finder.castView(view, R.id.btCliclAdjustRight, "field 'btCliclAdjustRight'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.btCliclAdjustMiddle, "field 'btCliclAdjustMiddle' and method 'onViewClicked'");
    target.btCliclAdjustMiddle = finder.castView(view, R.id.btCliclAdjustMiddle, "field 'btCliclAdjustMiddle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.btCliclAdjustLeft, "field 'btCliclAdjustLeft' and method 'onViewClicked'");
    target.btCliclAdjustLeft = finder.castView(view, R.id.btCliclAdjustLeft, "field 'btCliclAdjustLeft'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.ivAdjust, "field 'ivAdjust'");
    target.ivAdjust = finder.castView(view, R.id.ivAdjust, "field 'ivAdjust'");
    // The layout id previous_step differs from the field name previousStep. The quoted string is
    // used only in error messages, so a renamed id must be changed both here and in the layout.
    view = finder.findRequiredView(source, R.id.previous_step, "field 'previousStep' and method 'onViewClicked'");
    target.previousStep = finder.castView(view, R.id.previous_step, "field 'previousStep'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.click_sure, "field 'clickSure' and method 'onViewClicked'");
    target.clickSure = finder.castView(view, R.id.click_sure, "field 'clickSure'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  /**
   * Nulls exactly the fields that bind assigned. After this runs, any code in the activity that
   * still touches those fields would hit a null reference.
   */
  @Override public void unbind(T target) {
    target.txtReminder = null;
    target.mutiProgress = null;
    target.backClickAdjust = null;
    target.imageClickAdjustWatch = null;
    target.backgroundLeft = null;
    target.refreshLeft = null;
    target.backgroundRight = null;
    target.refreshRight = null;
    target.btCliclAdjustRight = null;
    target.btCliclAdjustMiddle = null;
    target.btCliclAdjustLeft = null;
    target.ivAdjust = null;
    target.previousStep = null;
    target.clickSure = null;
  }
}
