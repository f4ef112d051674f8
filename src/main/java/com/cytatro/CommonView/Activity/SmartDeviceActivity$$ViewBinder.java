/*
 * Copies the views of the smart-device page layout into the activity's fields and lets go of them
 * again. bind looks up each required view by its resource id and casts it to the field's declared
 * type. unbind sets the same twelve fields back to null, so the activity keeps no view references
 * after teardown.
 */
package com.cytatro.CommonView.Activity;

import butterknife.ButterKnife;

import com.example.th802.R;

/**
 * The bound T is the activity itself, so the binder can write its package-visible view fields
 * directly.
 */
public class SmartDeviceActivity$$ViewBinder<T extends SmartDeviceActivity> implements ButterKnife.ViewBinder<T>{

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source)
    {
        // findRequiredView fails if the id is absent from the inflated layout. The quoted field
        // text is only used to name the view in that error.
        target.ivBack=finder.castView(finder.findRequiredView(source, R.id.ivBack, "field 'ivBack'"), R.id.ivBack,"field 'ivBack'");
        target.tvHeadLine=finder.castView(finder.findRequiredView(source, R.id.tvHeadLine, "field 'tvHeadLine'"), R.id.tvHeadLine,"field 'tvHeadLine'");
        target.elvBoundDevices=finder.castView(finder.findRequiredView(source, R.id.elvBoundDevices, "field 'elvBoundDevices'"),R.id.elvBoundDevices,  "field 'elvBoundDevices'");
        // layoutBind and layoutState are typed as plain View, so they are assigned without the
        // castView step.
        target.layoutBind=finder.findRequiredView(source, R.id.layoutBind, "field 'layoutBind'");
        target.tvSSID=finder.castView(finder.findRequiredView(source, R.id.tvSSID, "field 'tvSSID'"), R.id.tvSSID,"field 'tvSSID'");
        target.rlPwd=finder.castView(finder.findRequiredView(source, R.id.rlPwd, "field 'rlPwd'"), R.id.rlPwd,"field 'rlPwd'");
        target.etPwd=finder.castView(finder.findRequiredView(source, R.id.etPwd, "field 'etPwd'"), R.id.etPwd,"field 'etPwd'");
        target.tvHint=finder.castView(finder.findRequiredView(source, R.id.tvHint, "field 'tvHint'"), R.id.tvHint,"field 'tvHint'");
        target.btnBindSure=finder.castView(finder.findRequiredView(source, R.id.btnBindSure, "field 'btnBindSure'"), R.id.btnBindSure,"field 'btnBindSure'");
        target.layoutState=finder.findRequiredView(source, R.id.layoutState, "field 'layoutState'");
        // The field name and the layout id differ here: rlPrompt is filled from the view with id
        // prompt.
        target.rlPrompt=finder.castView(finder.findRequiredView(source, R.id.prompt, "field 'rlPrompt'"), R.id.prompt,"field 'rlPrompt'");
        target.btnAddNewDevice=finder.castView(finder.findRequiredView(source, R.id.btnAddNewDevice, "field 'btnAddNewDevice'"), R.id.btnAddNewDevice,"field 'btnAddNewDevice'");
    }

    @Override
    public void unbind(T target)
    {
        // Clears every field that bind set, in the same order.
        target.ivBack=null;
        target.tvHeadLine=null;
        target.elvBoundDevices=null;
        target.layoutBind=null;
        target.tvSSID=null;
        target.rlPwd=null;
        target.etPwd=null;
        target.tvHint=null;
        target.btnBindSure=null;
        target.layoutState=null;
        target.rlPrompt=null;
        target.btnAddNewDevice=null;
    }
}
