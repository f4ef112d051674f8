/*
 * Shows a brief message as a white-text Button added to the given ViewGroup, then removes it after
 * showtime milliseconds. The constructor builds the button and default bottom-centred params;
 * setLayoutParams only affects placement if called before show.
 */
package com.cytatro.CommonView.PlugIn;

import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.example.th802.R;

public class ToastView {
	
	Button toastbutton;
	ViewGroup mainLayout;
	String text;
	int showtime;
	/**
	 * Delays in milliseconds, meant for the showTime argument.
	 */
	public static final int LENGTH_LONG = 5000;
	public static final int LENGTH_SHORT = 1500;
	float textsize = 15;
	
 public RelativeLayout.LayoutParams layoutParams;
	
	public ToastView(ViewGroup mainLayout, String text, int showTime){
		this.mainLayout = mainLayout;
		this.text = text;
		this.showtime = showTime;
		
		toastbutton = new Button(mainLayout.getContext());
		toastbutton.setBackgroundResource(R.drawable.toast_corner);
		toastbutton.setTextColor(Color.WHITE );
		toastbutton.setTextSize(textsize);
		toastbutton.setText(text);
		
		// These rules only position the button when mainLayout is a RelativeLayout.
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.bottomMargin = 100;
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
	}
    public void setLayoutParams(RelativeLayout.LayoutParams params){
    	this.layoutParams = params;
    }
	public void setTextsize(float size){
		toastbutton.setTextSize(size);
	}
	
	public void show(){	
		// addView throws if the button still has a parent, so calling show again before the
		// removal runs fails.
		mainLayout.addView(toastbutton,layoutParams);
		
		// remove the toast again once showtime milliseconds have passed
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
            	mainLayout.removeView(toastbutton);
            }
        }, showtime);
	}
    
 
	
}
