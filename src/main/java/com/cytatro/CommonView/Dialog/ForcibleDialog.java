/*
 * Shows a one-button dialog that the user cannot close by the usual means. Outside taps are
 * ignored and a key listener consumes every key, so the dialog stays until the OnCloseListener
 * dismisses it. The button reports true and the back key reports false through the same callback;
 * neither dismisses the dialog.
 */
package com.cytatro.CommonView.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.example.th802.R;

public class ForcibleDialog extends Dialog implements View.OnClickListener {

    private TextView contentTxt, submitTxt;

    private String content;

    private OnCloseListener listener;

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    public ForcibleDialog(Context context, int theme, String content, OnCloseListener listener) {
        super(context, theme);
        this.content = content;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forcible);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        contentTxt = (TextView) findViewById(R.id.tvContentForcible);
        submitTxt = (TextView) findViewById(R.id.tvSureForcible);
        submitTxt.setOnClickListener(this);
        contentTxt.setText(content);

        // 拦截所有按键，返回键时通知监听器取消
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Only the release of back is reported, so one press gives one callback instead of
                // one for down and one for up.
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (listener != null)
                        listener.onClick(ForcibleDialog.this, false);
                }
                // Returning true for every key, back included, blocks the default cancel on back.
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvSureForcible) {
            if (listener != null) {
                listener.onClick(this, true);
            }
        }
    }
}
