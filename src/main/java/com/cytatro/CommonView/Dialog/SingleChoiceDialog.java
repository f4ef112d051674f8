/*
 * Shows a list of names as radio buttons and reports the chosen name on confirm or cancel.
 * onCreate inflates the layout and builds one RadioButton per entry of username. It then hooks the
 * group so each change of check updates currentusername. The buttons pass that name and the
 * caller's position to the OnCloseListener. Position does not choose which button starts checked;
 * it is only passed back.
 */
package com.cytatro.CommonView.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.th802.R;

/**
 * 单选dialog
 */

public class SingleChoiceDialog extends Dialog implements View.OnClickListener {
    Context context;

    TextView bt_confirm, bt_cancle;
    RadioGroup radioGroup;
    /**
     * Default entries, kept when the single-argument constructor is used or an empty array is
     * passed.
     */
    String[] username = {"测试1", "测试2", "测试3", "测试4", "测试5", "测试6", "测试7", "测试8"};
    String currentusername;
    private OnCloseListener listener;

    int position;

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm, String choiceUser, int position);
    }

    public SingleChoiceDialog(Context context) {
        super(context);
        this.context = context;
    }

    public SingleChoiceDialog(String[] username, int position, Context context, OnCloseListener listener) {
        super(context);
        this.position = position;
        this.context = context;
        this.listener = listener;
        // An empty array keeps the defaults; a non-empty one also sets currentusername to its
        // first entry, matching the button checked at start.
        if (username.length != 0) {
            this.username = username;
            currentusername = username[0];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_singlechoice);
        // Color value 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCanceledOnTouchOutside(false);
        initView();
        initRadioButton();
        initListener();
    }

    private void initView() {
        radioGroup = (RadioGroup) findViewById(R.id.radiouser);
        bt_confirm = (TextView) findViewById(R.id.confirm);
        bt_cancle = (TextView) findViewById(R.id.cancel);
        bt_cancle.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
    }

    private void initRadioButton() {
        for (int i = 0; i < username.length; i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(username[i]);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            radioButton.setTextColor(context.getResources().getColor(R.color.blue));
            // Ids equal array indexes, which lets onCheckedChanged read username[checkedId]
            // directly; checking the third button gives id 2 and username[2].
            radioButton.setId(i);
            if (i == 0) {
                radioButton.setChecked(true);
            }
            //设置RadioButton大小和margin
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i != 0) {
                // Every button after the first gets a top gap of 10 pixels.
                params.setMargins(0, 10, 0, 0);
            } else {
                params.setMargins(0, 0, 0, 0);
            }
            radioGroup.addView(radioButton, params);

        }
    }

    private void initListener() {
        // Registered after the buttons are added, so checking the first one during setup does not
        // trigger it.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                currentusername=username[checkedId];
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm) {
            if (listener != null) {
                listener.onClick(this, true, currentusername, position);
            }
        } else if (id == R.id.cancel) {
            if (listener != null) {
                listener.onClick(this, false, currentusername, position);
            }

            // Cancel dismisses after the callback, while confirm leaves dismissing to the
            // listener.
            this.dismiss();

        }
    }
}
