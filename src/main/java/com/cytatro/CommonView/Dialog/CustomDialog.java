/*
 * Shows a privacy dialog. onCreate inflates the layout, binds three views through ButterKnife and
 * sends their taps to onClick. onClick passes confirm or refuse to a CommonDialog listener and a
 * tap on the declaration text to OnClickPrivacy.
 */
package com.cytatro.CommonView.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

	// 由 CustomDialog$$ViewBinder 绑定
	Button btConfirm;
	Button btRefuse;
	TextView tvDeclare;
	Context context;

	public interface OnClickPrivacy {
		void onClick();
	}

	OnClickPrivacy onClickPrivacy;
	CommonDialog.OnCloseListener onCloseListener;

	public CustomDialog(Context context, int themeResId, CommonDialog.OnCloseListener onCloseListener,
						OnClickPrivacy onClickPrivacy) {
		super(context, themeResId);
		this.context = context;
		this.onCloseListener = onCloseListener;
		this.onClickPrivacy = onClickPrivacy;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_privacy);
		// Must follow setContentView, since the binder looks the views up in the inflated layout.
		ButterKnife.bind(this);
		btConfirm.setOnClickListener(this);
		btRefuse.setOnClickListener(this);
		tvDeclare.setOnClickListener(this);
		// Neither the back key nor an outside tap can close it, and no button dismisses it, so the
		// listener has to.
		setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btConfirm:
				// Both callbacks run without null checks, so the constructor needs non-null
				// listeners.
				onCloseListener.onClick(this, true);
				break;
			case R.id.btRefuse:
				onCloseListener.onClick(this, false);
				break;
			case R.id.tvDeclare:
				onClickPrivacy.onClick();
				break;
		}
	}
}
