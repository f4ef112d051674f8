/*
 * Connects the views of an EcgHistoryActivity to its widget fields and later lets them go. bind
 * looks up each of the eleven views by resource id in the source through the ButterKnife Finder
 * and casts it to the field's declared type. unbind sets the same eleven fields back to null. bind
 * can only succeed after the activity's layout has been set, because every lookup is a required
 * one.
 */
package com.cytatro.CommonView.Activity;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;

public class EcgHistoryActivity$$ViewBinder<T extends EcgHistoryActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, which throws with the quoted field description when the id
   * is absent from the source. A layout lacking any of these ids therefore stops binding at that
   * view. castView then checks the view against the target field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ECGDataBack, "field 'ivTurnBack'");
    target.ivTurnBack = finder.castView(view, R.id.ECGDataBack, "field 'ivTurnBack'");
    view = finder.findRequiredView(source, R.id.tvEcgDate, "field 'tvChooseTime'");
    target.tvChooseTime = finder.castView(view, R.id.tvEcgDate, "field 'tvChooseTime'");
    view = finder.findRequiredView(source, R.id.ivEcgBack, "field 'imgECGBack'");
    target.imgECGBack = finder.castView(view, R.id.ivEcgBack, "field 'imgECGBack'");
    view = finder.findRequiredView(source, R.id.tvStartTime, "field 'tvStartTime'");
    target.tvStartTime = finder.castView(view, R.id.tvStartTime, "field 'tvStartTime'");
    view = finder.findRequiredView(source, R.id.tvEndTime, "field 'tvEndTime'");
    target.tvEndTime = finder.castView(view, R.id.tvEndTime, "field 'tvEndTime'");
    view = finder.findRequiredView(source, R.id.ivECGWave, "field 'imgECG'");
    target.imgECG = finder.castView(view, R.id.ivECGWave, "field 'imgECG'");
    view = finder.findRequiredView(source, R.id.seekBarECGHis, "field 'seekECG'");
    target.seekECG = finder.castView(view, R.id.seekBarECGHis, "field 'seekECG'");
    view = finder.findRequiredView(source, R.id.diagnoseInfo, "field 'diagnoseInfo'");
    target.diagnoseInfo = finder.castView(view, R.id.diagnoseInfo, "field 'diagnoseInfo'");
    // The resource id history_img fills the share_img field, so the id and field names differ
    // here.
    view = finder.findRequiredView(source, R.id.history_img, "field 'share_img'");
    target.share_img = finder.castView(view, R.id.history_img, "field 'share_img'");
    view = finder.findRequiredView(source, R.id.diagnosisTitle, "field 'showDiagnosisTitle'");
    target.showDiagnosisTitle = finder.castView(view, R.id.diagnosisTitle, "field 'showDiagnosisTitle'");
    view = finder.findRequiredView(source, R.id.diagnosisTitleResult, "field 'showDiagnosisTitleResult'");
    target.showDiagnosisTitleResult = finder.castView(view, R.id.diagnosisTitleResult, "field 'showDiagnosisTitleResult'");
  }

  /**
   * Clears exactly the fields bind set, so the target keeps no view references after unbinding.
   */
  @Override public void unbind(T target) {
    target.ivTurnBack = null;
    target.tvChooseTime = null;
    target.imgECGBack = null;
    target.tvStartTime = null;
    target.tvEndTime = null;
    target.imgECG = null;
    target.seekECG = null;
    target.diagnoseInfo = null;
    target.share_img = null;
    target.showDiagnosisTitle = null;
    target.showDiagnosisTitleResult = null;
  }
}
