/*
 * Fills the view fields of an ECGTestFragment from its inflated layout and clears them again. For
 * each field, bind looks up the child view by resource id and casts it to the field's declared
 * type through the Finder. It then writes the result straight into the fragment. The fragment
 * calls ButterKnife.bind(this, view) right after inflating, so every field is set before any
 * fragment code touches it. unbind sets the same fields back to null.
 */
package com.cytatro.CommonView.Fragment.Main;

import android.view.View;

import butterknife.ButterKnife;

import com.example.th802.R;

/**
 * Sits in the fragment's own package because it writes the fragment's package-private view fields
 * directly. The type parameter lets any subclass of ECGTestFragment use the same binder.
 */
public class ECGTestFragment$$ViewBinder<T extends ECGTestFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        // One View local is reused for every lookup; each value lives only between its lookup and
        // its cast.
        View view;
        // findRequiredView reports a failure using the quoted description when the id is absent,
        // so binding stops at the first missing view rather than leaving a null field behind.
        // castView's return type is inferred from the field being assigned.
        view = finder.findRequiredView(source, R.id.ivHintNotConnect, "field 'ivHintNotConnect'");
        target.ivHintNotConnect = finder.castView(view, R.id.ivHintNotConnect, "field 'ivHintNotConnect'");

        view = finder.findRequiredView(source, R.id.tvMeasureTime, "field 'tvMeasureTime'");
        target.tvMeasureTime = finder.castView(view, R.id.tvMeasureTime, "field 'tvMeasureTime'");

        view = finder.findRequiredView(source, R.id.tvRR, "field 'tvRR'");
        target.tvRR = finder.castView(view, R.id.tvRR, "field 'tvRR'");

        view = finder.findRequiredView(source, R.id.tvSQ, "field 'tvSQ'");
        target.tvSQ = finder.castView(view, R.id.tvSQ, "field 'tvSQ'");

        view = finder.findRequiredView(source, R.id.tvCRC, "field 'tvCRC'");
        target.tvCRC = finder.castView(view, R.id.tvCRC, "field 'tvCRC'");

        view = finder.findRequiredView(source, R.id.tvRSSI, "field 'tvRSSI'");
        target.tvRSSI = finder.castView(view, R.id.tvRSSI, "field 'tvRSSI'");

        view = finder.findRequiredView(source, R.id.tvSN, "field 'tvSN'");
        target.tvSN = finder.castView(view, R.id.tvSN, "field 'tvSN'");

        view = finder.findRequiredView(source, R.id.tvHrNum, "field 'tvHrNum'");
        target.tvHrNum = finder.castView(view, R.id.tvHrNum, "field 'tvHrNum'");

        view = finder.findRequiredView(source, R.id.tvVoltage, "field 'tvVoltage'");
        target.tvVoltage = finder.castView(view, R.id.tvVoltage, "field 'tvVoltage'");

        view = finder.findRequiredView(source, R.id.tvMeanAcc, "field 'tvMeanAcc'");
        target.tvMeanAcc = finder.castView(view, R.id.tvMeanAcc, "field 'tvMeanAcc'");

        view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
        target.tvTitle = finder.castView(view, R.id.tvTitle, "field 'tvTitle'");

        view = finder.findRequiredView(source, R.id.ecgBackground, "field 'ecgBackground'");
        target.ecgBackground = finder.castView(view, R.id.ecgBackground, "field 'ecgBackground'");

        // ecgChart must be an EcgSurfaceView in the layout; a view of another class under this id
        // fails the cast.
        view = finder.findRequiredView(source, R.id.ecgChart, "field 'ecgChart'");
        target.ecgChart = finder.castView(view, R.id.ecgChart, "field 'ecgChart'");

        view = finder.findRequiredView(source, R.id.tvEcgGain, "field 'tvEcgGain'");
        target.tvEcgGain = finder.castView(view, R.id.tvEcgGain, "field 'tvEcgGain'");

        view = finder.findRequiredView(source, R.id.ivBattery, "field 'ivBattery'");
        target.ivBattery = finder.castView(view, R.id.ivBattery, "field 'ivBattery'");

        // The field openBluetooth is filled from the id tvSetBle. The description names the field,
        // not the id, so a failure here reports 'openBluetooth'.
        view = finder.findRequiredView(source, R.id.tvSetBle, "field 'openBluetooth'");
        target.openBluetooth = finder.castView(view, R.id.tvSetBle, "field 'openBluetooth'");

        view = finder.findRequiredView(source, R.id.loader, "field 'loader'");
        target.loader = finder.castView(view, R.id.loader, "field 'loader'");

        view = finder.findRequiredView(source, R.id.tvLowEnergy, "field 'tvLowEnergy'");
        target.tvLowEnergy = finder.castView(view, R.id.tvLowEnergy, "field 'tvLowEnergy'");

        view = finder.findRequiredView(source, R.id.btScaleChange, "field 'btScaleChange'");
        target.btScaleChange = finder.castView(view, R.id.btScaleChange, "field 'btScaleChange'");

        view = finder.findRequiredView(source, R.id.rlNoNetwork, "field 'rlNoNetwork'");
        target.rlNoNetwork = finder.castView(view, R.id.rlNoNetwork, "field 'rlNoNetwork'");

        view = finder.findRequiredView(source, R.id.rlMeasureTip, "field 'rlMeasureTip'");
        target.rlMeasureTip = finder.castView(view, R.id.rlMeasureTip, "field 'rlMeasureTip'");

        view = finder.findRequiredView(source, R.id.tvMeasureTip, "field 'tvMeasureTip'");
        target.tvMeasureTip = finder.castView(view, R.id.tvMeasureTip, "field 'tvMeasureTip'");

        view = finder.findRequiredView(source, R.id.ivSmile, "field 'ivSmile'");
        target.ivSmile = finder.castView(view, R.id.ivSmile, "field 'ivSmile'");
    }

    @Override
    public void unbind(T target) {
        target.ivHintNotConnect = null;
        target.tvMeasureTime = null;
        target.tvRR = null;
        target.tvSQ = null;
        target.tvCRC = null;
        target.tvRSSI = null;
        target.tvSN = null;
        target.tvHrNum = null;
        target.tvVoltage = null;
        target.tvMeanAcc = null;
        target.tvTitle = null;
        target.ecgBackground = null;
        target.ecgChart = null;
        target.tvEcgGain = null;
        target.ivBattery = null;
        target.openBluetooth = null;
        target.loader = null;
        target.tvLowEnergy = null;
        target.btScaleChange = null;
        target.rlNoNetwork = null;
        target.rlMeasureTip = null;
        target.tvMeasureTip = null;
        target.ivSmile = null;
    }
}
