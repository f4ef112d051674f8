/*
 * Wraps a Dialog whose content is the layout_dialog layout holding a LoadingView, and forwards the
 * text, background, show, dismiss and cancel settings to them. The Dialog is built with the given
 * Context, while its content is inflated through the application instance. When the dialog's
 * window closes, the LoadingView is detached and its onDetachedFromWindow stops the animation.
 * clearScene only lets the current phase of the loop finish.
 */
package com.cytatro.CommonView.PlugIn;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.example.th802.R;
import com.cytatro.Share.XdshApplication;

/**
 *     通过外部实例化，进行已定义View
 */
public class ShapeLoadingDialog {

    private Context mContext;
    private View mDialogContentView;
    private Dialog mDialog;
    private LoadingView mLoadingView;

    public ShapeLoadingDialog(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        mDialog = new Dialog(mContext, R.style.custom_dialog);

        mDialogContentView = LayoutInflater.from(XdshApplication.getInstance()).inflate(R.layout.layout_dialog, null);
        // The layout must contain a LoadingView with id loadView, because setLoadingText and
        // clearScene use it without a null check.
        mLoadingView = (LoadingView) mDialogContentView.findViewById(R.id.loadView);

        mDialog.setContentView(mDialogContentView);
    }

    //describe:方法描述：设值背景颜色
    public void setBackground(int color) {
        // Requires the content root's background to be a GradientDrawable, or the cast throws.
        GradientDrawable gd = (GradientDrawable) mDialogContentView.getBackground();
        gd.setColor(color);
    }

    //describe:方法描述：设值加载文字
    public void setLoadingText(CharSequence loadingText) {
        mLoadingView.setLoadingText(loadingText);
    }

    //describe:方法描述：显示
    public void show() {
        mDialog.show();
    }

    //describe:方法描述：消失
    public void dismiss() {
        mDialog.dismiss();
    }

    //describe:方法描述：清除场景，停止动画循环
    public void clearScene() {
        // The running phase still plays to its end; only the next phase is not started.
        mLoadingView.enable = false;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mDialog.setOnCancelListener(onCancelListener);
    }
}
