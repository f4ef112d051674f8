/*
 * Wires MainActivity's twelve view fields to their layout views and clears them again. bind looks
 * up each id in the given source, casts the view to the field's declared type and stores it on the
 * target. unbind sets the same twelve fields back to null. MainActivity calls
 * ButterKnife.bind(this) right after setContentView, so every id must already be in the inflated
 * layout by then.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;

/**
 * Implements ButterKnife's binder contract for MainActivity and any subclass T. It assigns the
 * fields directly, so they must stay non-private in MainActivity.
 */
public class MainActivity$$ViewBinder<T extends com.cytatro.CommonView.Activity.MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws with the quoted field text when the id is absent from source, so
    // binding stops at the first missing id. castView reports the same text if the view found has
    // a type other than the field's.
    view = finder.findRequiredView(source, R.id.btn_part1, "field 'm_button_Part1'");
    target.m_button_Part1 = finder.castView(view, R.id.btn_part1, "field 'm_button_Part1'");
    view = finder.findRequiredView(source, R.id.btn_part2, "field 'm_button_Part2'");
    target.m_button_Part2 = finder.castView(view, R.id.btn_part2, "field 'm_button_Part2'");
    view = finder.findRequiredView(source, R.id.btn_part3, "field 'm_button_Part3'");
    target.m_button_Part3 = finder.castView(view, R.id.btn_part3, "field 'm_button_Part3'");
    view = finder.findRequiredView(source, R.id.btn_part4, "field 'm_button_Part4'");
    target.m_button_Part4 = finder.castView(view, R.id.btn_part4, "field 'm_button_Part4'");
    view = finder.findRequiredView(source, R.id.main_txt_part1, "field 'm_tv_Part1'");
    target.m_tv_Part1 = finder.castView(view, R.id.main_txt_part1, "field 'm_tv_Part1'");
    view = finder.findRequiredView(source, R.id.main_txt_part2, "field 'm_tv_Part2'");
    target.m_tv_Part2 = finder.castView(view, R.id.main_txt_part2, "field 'm_tv_Part2'");
    view = finder.findRequiredView(source, R.id.main_txt_part3, "field 'm_tv_Part3'");
    target.m_tv_Part3 = finder.castView(view, R.id.main_txt_part3, "field 'm_tv_Part3'");
    view = finder.findRequiredView(source, R.id.main_txt_part4, "field 'm_tv_Part4'");
    target.m_tv_Part4 = finder.castView(view, R.id.main_txt_part4, "field 'm_tv_Part4'");
    // The four RelativeLayouts wrap the tab buttons. MainActivity gives them the same click
    // listener as the buttons, so the whole tab area responds to a tap.
    view = finder.findRequiredView(source, R.id.relay1, "field 'relay1'");
    target.relay1 = finder.castView(view, R.id.relay1, "field 'relay1'");
    view = finder.findRequiredView(source, R.id.relay2, "field 'relay2'");
    target.relay2 = finder.castView(view, R.id.relay2, "field 'relay2'");
    view = finder.findRequiredView(source, R.id.relay3, "field 'relay3'");
    target.relay3 = finder.castView(view, R.id.relay3, "field 'relay3'");
    view = finder.findRequiredView(source, R.id.relay4, "field 'relay4'");
    target.relay4 = finder.castView(view, R.id.relay4, "field 'relay4'");
  }

  /**
   * Dropping the references lets the views be collected once the activity no longer uses them.
   * After this call the target's view fields are null and must not be read.
   */
  @Override public void unbind(T target) {
    target.m_button_Part1 = null;
    target.m_button_Part2 = null;
    target.m_button_Part3 = null;
    target.m_button_Part4 = null;
    target.m_tv_Part1 = null;
    target.m_tv_Part2 = null;
    target.m_tv_Part3 = null;
    target.m_tv_Part4 = null;
    target.relay1 = null;
    target.relay2 = null;
    target.relay3 = null;
    target.relay4 = null;
  }
}
