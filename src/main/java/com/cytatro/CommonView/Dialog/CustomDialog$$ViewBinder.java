/*
 * Finds CustomDialog's three views by id in the given source and assigns them to its
 * package-private fields; unbind clears those fields again. findRequiredView throws when an id is
 * absent from the inflated layout, so bind must run after setContentView.
 */
package com.cytatro.CommonView.Dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;

public class CustomDialog$$ViewBinder<T extends CustomDialog> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.btConfirm = (Button) finder.castView(
        (View) finder.findRequiredView(source, R.id.btConfirm, "field 'btConfirm'"), R.id.btConfirm,
        "field 'btConfirm'");
    target.btRefuse = (Button) finder.castView(
        (View) finder.findRequiredView(source, R.id.btRefuse, "field 'btRefuse'"), R.id.btRefuse,
        "field 'btRefuse'");
    target.tvDeclare = (TextView) finder.castView(
        (View) finder.findRequiredView(source, R.id.tvDeclare, "field 'tvDeclare'"), R.id.tvDeclare,
        "field 'tvDeclare'");
  }

  @Override
  public void unbind(T target) {
    target.btConfirm = null;
    target.btRefuse = null;
    target.tvDeclare = null;
  }
}
