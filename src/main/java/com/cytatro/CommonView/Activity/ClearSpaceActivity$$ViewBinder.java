/*
 * Binds the clear-space screen's thirteen view fields for ButterKnife. bind looks up each view by
 * id in the source and casts it into the matching field of the target. unbind sets the same fields
 * back to null. The activity calls ButterKnife.bind only after setContentView, because every
 * lookup here needs its view to exist in that layout.
 */
package com.cytatro.CommonView.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.CommonView.CustomView.HookView;

public class ClearSpaceActivity$$ViewBinder<T extends com.cytatro.CommonView.Activity.ClearSpaceActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup. Each findRequiredView result is cast at once into
        // its field, so bind order does not matter.
        View view;
        // findRequiredView fails when the id is missing from the source, so a layout without any
        // of these ids stops bind. The quoted text names the field in that error.
        view = finder.findRequiredView(source, R.id.ivScanBackground, "field 'ivScanBackground'");
        target.ivScanBackground = finder.castView(view, R.id.ivScanBackground, "field 'ivScanBackground'");
        view = finder.findRequiredView(source, R.id.ivScanForeground, "field 'ivScanForeground'");
        target.ivScanForeground = finder.castView(view, R.id.ivScanForeground, "field 'ivScanForeground'");
        // The field name and the id differ here (rlBody from R.id.body, and rlBottom from
        // R.id.bottom below). Renaming one side alone changes nothing in this binding.
        view = finder.findRequiredView(source, R.id.body, "field 'rlBody'");
        target.rlBody = finder.castView(view, R.id.body, "field 'rlBody'");
        view = finder.findRequiredView(source, R.id.lvNode, "field 'nodeList'");
        target.nodeList = finder.castView(view, R.id.lvNode, "field 'nodeList'");
        view = finder.findRequiredView(source, R.id.bottom, "field 'rlBottom'");
        target.rlBottom = finder.castView(view, R.id.bottom, "field 'rlBottom'");
        view = finder.findRequiredView(source, R.id.clearConfirm, "field 'clearConfirm'");
        target.clearConfirm = finder.castView(view, R.id.clearConfirm, "field 'clearConfirm'");
        view = finder.findRequiredView(source, R.id.ivChooseAll, "field 'ivChooseAll'");
        target.ivChooseAll = finder.castView(view, R.id.ivChooseAll, "field 'ivChooseAll'");
        view = finder.findRequiredView(source, R.id.tvChooseAll, "field 'tvChooseAll'");
        target.tvChooseAll = finder.castView(view, R.id.tvChooseAll, "field 'tvChooseAll'");
        view = finder.findRequiredView(source, R.id.occupiedSpaceSize, "field 'occupiedSpaceSize'");
        target.occupiedSpaceSize = finder.castView(view, R.id.occupiedSpaceSize, "field 'occupiedSpaceSize'");
        view = finder.findRequiredView(source, R.id.ivDeleting, "field 'ivDeleting'");
        target.ivDeleting = finder.castView(view, R.id.ivDeleting, "field 'ivDeleting'");
        view = finder.findRequiredView(source, R.id.tvDeleting, "field 'tvDeleting'");
        target.tvDeleting = finder.castView(view, R.id.tvDeleting, "field 'tvDeleting'");
        view = finder.findRequiredView(source, R.id.hvDeleteDone, "field 'hvDeleteDone'");
        target.hvDeleteDone = finder.castView(view, R.id.hvDeleteDone, "field 'hvDeleteDone'");
        view = finder.findRequiredView(source, R.id.ivBack, "field 'ivBack'");
        target.ivBack = finder.castView(view, R.id.ivBack, "field 'ivBack'");
    }

    @Override
    public void unbind(T target) {
        // Clears exactly the fields bind set, so the target no longer holds its views after
        // unbinding.
        target.ivScanBackground = null;
        target.ivScanForeground = null;
        target.rlBody = null;
        target.nodeList = null;
        target.rlBottom = null;
        target.clearConfirm = null;
        target.ivChooseAll = null;
        target.tvChooseAll = null;
        target.occupiedSpaceSize = null;
        target.ivDeleting = null;
        target.tvDeleting = null;
        target.hvDeleteDone = null;
        target.ivBack = null;
    }
}
