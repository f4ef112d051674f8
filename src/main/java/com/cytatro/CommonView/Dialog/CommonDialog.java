/*
 * Shows a confirm/cancel dialog whose content, optional title, optional hint and button names come
 * from constructors and chained setters. onCreate copies them into the layout's views once,
 * through initView. Setters other than updatePositiveName therefore only take effect if called
 * before the dialog is first shown. Taps go through onClick to the OnCloseListener, with true for
 * submit and false for cancel. Only cancel dismisses the dialog itself, so after a confirm the
 * listener has to dismiss it.
 */
package com.cytatro.CommonView.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.example.th802.R;

public class CommonDialog extends Dialog implements View.OnClickListener {

	private String content;// 内容

	private String title;// title

	private String positiveName;// 确定按钮名称

	private String negativeName;// 取消按钮名称

	/**
	 * May be null; onClick then skips the callback, but cancel still dismisses the dialog.
	 */
	private OnCloseListener listener;

	private Context mContext;
	private String hint;

	private TextView submitTxt;
	private TextView cancelTxt;
	private TextView contentTxt;
	private TextView titleTxt;

	private TextView hintTxt;

	public CommonDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	public CommonDialog(Context context, int theme, String content) {
		super(context, theme);
		this.mContext = context;
		this.content = content;
	}

	public CommonDialog(Context context, int theme, String content, OnCloseListener listener) {
		super(context, theme);
		this.mContext = context;
		this.content = content;
		this.listener = listener;
	}

	public CommonDialog(Context context, int theme, String content, String hint, OnCloseListener listener) {
		super(context, theme);
		this.mContext = context;
		this.content = content;
		this.hint = hint;
		this.listener = listener;
	}

	protected CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
	}

	public CommonDialog setCloseListener(OnCloseListener listener) {
		this.listener = listener;
		return this;
	}

	public CommonDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public CommonDialog setPositiveButton(String confrim) {
		this.positiveName = confrim;
		return this;
	}

	/**
	 * 动态修改确定按钮名称
	 */
	public void updatePositiveName(String btName) {

		// Stores the name for a later onCreate and, if the views already exist, relabels the live
		// button at once.
		this.positiveName = btName;
		if (submitTxt != null) {
			submitTxt.setText(btName);
		}
	}

	public CommonDialog setNegativeButton(String cancel) {
		this.negativeName = cancel;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_commom);
		// Taps outside no longer close the dialog, while the back key still cancels it because
		// cancelable keeps its default.
		setCanceledOnTouchOutside(false);
		initView();
	}

	private void initView() {
		contentTxt = (TextView) findViewById(R.id.content);
		titleTxt = (TextView) findViewById(R.id.title);
		hintTxt = (TextView) findViewById(R.id.tvHint);
		submitTxt = (TextView) findViewById(R.id.submit);
		submitTxt.setOnClickListener(this);
		cancelTxt = (TextView) findViewById(R.id.cancel);
		cancelTxt.setOnClickListener(this);
		contentTxt.setText(content);
		// Null or empty names keep the button text defined in the layout; the title below follows
		// the same rule.
		if (!TextUtils.isEmpty(positiveName)) {
			submitTxt.setText(positiveName);
		}
		if (!TextUtils.isEmpty(negativeName)) {
			cancelTxt.setText(negativeName);
		}
		if (!TextUtils.isEmpty(title)) {
			titleTxt.setText(title);
		}
		// A null hint hides the hint view entirely, while an empty string leaves the view visible
		// with no text.
		if (hint == null) {

			hintTxt.setVisibility(View.GONE);
		} else {
			hintTxt.setText(hint);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.submit) {
			if (listener != null) {
				listener.onClick(this, true);
			}
		} else if (id == R.id.cancel) {
			if (listener != null) {
				listener.onClick(this, false);
			}
			// Only cancel dismisses here, after the listener has run.
			this.dismiss();
		}
	}

	public interface OnCloseListener {
		public void onClick(Dialog dialog, boolean confirm);
	}
}
