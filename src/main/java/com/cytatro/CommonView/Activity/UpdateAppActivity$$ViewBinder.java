/*
 * Binds the eight view fields of UpdateAppActivity to views looked up by resource id in a source
 * object, and clears them again on unbind. For each field, bind does a required lookup by id and
 * then casts the found view to the field's widget type. Each call carries a description string
 * that names the field in any error raised. Unbind sets every field back to null, so the activity
 * stops holding the views.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;

public class UpdateAppActivity$$ViewBinder<T extends UpdateAppActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of lines handles one id: the lookup fails if the view is absent, and the cast fails
   * if the view is of another type. In either case the quoted field name appears in the error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivBack, "field 'ivBack'");
    target.ivBack = (ImageView) finder.castView(view, R.id.ivBack, "field 'ivBack'");
    view = finder.findRequiredView(source, R.id.tvCurrVersion, "field 'tvCurrVersion'");
    target.tvCurrVersion = (TextView) finder.castView(view, R.id.tvCurrVersion, "field 'tvCurrVersion'");
    view = finder.findRequiredView(source, R.id.tvUpdateLog, "field 'tvUpdateLog'");
    target.tvUpdateLog = (TextView) finder.castView(view, R.id.tvUpdateLog, "field 'tvUpdateLog'");
    view = finder.findRequiredView(source, R.id.tvNewVersion, "field 'tvNewVersion'");
    target.tvNewVersion = (TextView) finder.castView(view, R.id.tvNewVersion, "field 'tvNewVersion'");
    view = finder.findRequiredView(source, R.id.btUpdate, "field 'btUpdate'");
    target.btUpdate = (Button) finder.castView(view, R.id.btUpdate, "field 'btUpdate'");
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    target.tvTitle = (TextView) finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tvNewVersionTile, "field 'tvNewVersionTile'");
    target.tvNewVersionTile = (TextView) finder.castView(view, R.id.tvNewVersionTile, "field 'tvNewVersionTile'");
    view = finder.findRequiredView(source, R.id.tvUpdateLogTitle, "field 'tvUpdateLogTitle'");
    target.tvUpdateLogTitle = (TextView) finder.castView(view, R.id.tvUpdateLogTitle, "field 'tvUpdateLogTitle'");
  }

  /**
   * Sets each of the eight fields that bind assigned back to null, in the same order.
   */
  @Override public void unbind(T target) {
    target.ivBack = null;
    target.tvCurrVersion = null;
    target.tvUpdateLog = null;
    target.tvNewVersion = null;
    target.btUpdate = null;
    target.tvTitle = null;
    target.tvNewVersionTile = null;
    target.tvUpdateLogTitle = null;
  }
}
