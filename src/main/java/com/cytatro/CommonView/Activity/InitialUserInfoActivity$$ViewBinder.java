/*
 * Copies each of eight views from the source into the matching field of the target activity, and
 * clears them again later. bind looks up every id with findRequiredView, then casts it with
 * castView, so a missing id or a view of the wrong type fails at bind time. unbind sets the same
 * eight fields back to null.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;

import butterknife.ButterKnife;

import com.example.th802.R;

public class InitialUserInfoActivity$$ViewBinder<T extends com.cytatro.CommonView.Activity.InitialUserInfoActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.etName, "field 'etName'");
        target.etName = finder.castView(view, R.id.etName, "field 'etName'");
        view = finder.findRequiredView(source, R.id.rgGender, "field 'rgGender'");
        target.rgGender = finder.castView(view, R.id.rgGender, "field 'rgGender'");
        view = finder.findRequiredView(source, R.id.etWeight, "field 'etWeight'");
        target.etWeight = finder.castView(view, R.id.etWeight, "field 'etWeight'");
        view = finder.findRequiredView(source, R.id.etHeight, "field 'etHeight'");
        target.etHeight = finder.castView(view, R.id.etHeight, "field 'etHeight'");
        // The birthday field is a TextView but is bound to the etBirthday id; the description
        // string names tvBirthday, so an error message reports the field, not the id.
        view = finder.findRequiredView(source, R.id.etBirthday, "field 'tvBirthday'");
        target.tvBirthday = finder.castView(view, R.id.etBirthday, "field 'tvBirthday'");
        view = finder.findRequiredView(source, R.id.etClinicalHistory, "field 'etClinicalHistory'");
        target.etClinicalHistory = finder.castView(view, R.id.etClinicalHistory, "field 'etClinicalHistory'");
        view = finder.findRequiredView(source, R.id.btSure, "field 'btSure'");
        target.btSure = finder.castView(view, R.id.btSure, "field 'btSure'");
        view = finder.findRequiredView(source, R.id.backClickAdjust, "field 'backClickAdjust'");
        target.backClickAdjust = finder.castView(view, R.id.backClickAdjust, "field 'backClickAdjust'");
    }

    /**
     * Must clear the same fields bind sets, so a field added to bind needs its null here too.
     */
    @Override public void unbind(T target) {
        target.etName = null;
        target.rgGender = null;
        target.etWeight = null;
        target.etHeight = null;
        target.tvBirthday = null;
        target.etClinicalHistory = null;
        target.btSure = null;
        target.backClickAdjust = null;
    }
}
