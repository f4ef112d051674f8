/*
 * Connects the activity's nine view fields to the views in its layout through ButterKnife: bind
 * looks each view up by resource id and casts it to the field's type, and unbind clears the same
 * nine fields.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;

import com.example.th802.R;

public class EcgHistoryOfflineActivity$$ViewBinder<T extends EcgHistoryOfflineActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field if the id is absent from
    // source, so a layout lacking any of these ids stops binding at that field.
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
    // The ivECGWave id is cast into imgECG, which the activity declares as a SurfaceView, so the
    // view with that id must be one.
    view = finder.findRequiredView(source, R.id.ivECGWave, "field 'imgECG'");
    target.imgECG = finder.castView(view, R.id.ivECGWave, "field 'imgECG'");
    view = finder.findRequiredView(source, R.id.seekBarECGHis, "field 'seekECG'");
    target.seekECG = finder.castView(view, R.id.seekBarECGHis, "field 'seekECG'");
    view = finder.findRequiredView(source, R.id.diagnoseInfo, "field 'diagnoseInfo'");
    target.diagnoseInfo = finder.castView(view, R.id.diagnoseInfo, "field 'diagnoseInfo'");
    view = finder.findRequiredView(source, R.id.diagnosisTitle, "field 'diagnosisTitle'");
    target.diagnosisTitle = finder.castView(view, R.id.diagnosisTitle, "field 'diagnosisTitle'");
  }

  @Override
  public void unbind(T target) {
    // Clearing the fields drops the activity's references to its views; any use of them after
    // unbind sees null.
    target.ivTurnBack = null;
    target.tvChooseTime = null;
    target.imgECGBack = null;
    target.tvStartTime = null;
    target.tvEndTime = null;
    target.imgECG = null;
    target.seekECG = null;
    target.diagnoseInfo = null;
    target.diagnosisTitle = null;
  }
}
