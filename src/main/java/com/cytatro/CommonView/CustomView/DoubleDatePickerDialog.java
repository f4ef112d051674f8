/*
 * Shows a single DatePicker inside an AlertDialog with confirm and cancel buttons. It reports the
 * chosen date through OnDateSetListener only when confirm is pressed. The three shorter
 * constructors chain into the seven-argument one, which inflates the layout, connects both buttons
 * and the picker to this dialog, and can hide the day column by reflection. The picker is the
 * state shared by the click handler, the getters and the save and restore pair, which keep its
 * year, month and day under the three Bundle keys.
 */
package com.cytatro.CommonView.CustomView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.example.th802.R;

import java.lang.reflect.Field;

public class DoubleDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener {


    private final DatePicker mDatePicker_start;

    /**
     * Receives the picked date; it may be null, in which case confirming only closes the dialog.
     */
    private final OnDateSetListener mCallBack;


    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String START_YEAR = "start_year";
    private static final String START_MONTH = "start_month";
    private static final String START_DAY = "start_day";

    public static interface OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }


    public DoubleDatePickerDialog(Context context,

                                  OnDateSetListener callBack, int year, int monthOfYear,
                                  int dayOfMonth) {
        // Theme 0 leaves the choice of theme to AlertDialog, and the day column stays visible.
        this(context, 0, callBack, year, monthOfYear, dayOfMonth);
    }


    public DoubleDatePickerDialog(Context context,

                                  int theme, OnDateSetListener callBack, int year,
                                  int monthOfYear, int dayOfMonth) {

        this(context, theme, callBack, year, monthOfYear, dayOfMonth, true);

    }

    /**
     * @param showDay     是否显示日期
     */
    public DoubleDatePickerDialog(Context context,

                                  int theme, OnDateSetListener callBack, int year,
                                  int monthOfYear, int dayOfMonth, boolean showDay) {

        super(context, theme);
        mCallBack = callBack;
        // getContext returns the themed context, so the inflater below produces views styled by
        // the dialog theme.
        Context themeContext = getContext();
        // 设置对话框上的按钮
        setButton(DialogInterface.BUTTON_POSITIVE, "确 定", this);

        // Both buttons route to onClick in this class, and only the positive one produces a
        // callback.
        setButton(DialogInterface.BUTTON_NEGATIVE, "取 消", this);

        setIcon(0);
        // 布局加载器
        LayoutInflater inflater = (LayoutInflater)

                themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 对话框中的布局文件
        View view = inflater.inflate(R.layout.tool_datetime, null);
        setView(view);
        // 获取起始日期
        mDatePicker_start = (DatePicker) view.findViewById(R.id.datePickerStart);
        // Registers this dialog as the date-change listener, which onDateChanged relies on.
        mDatePicker_start.init(1980, 1, 1, this);

        if (!showDay) {
            hidDay(mDatePicker_start);
        }
    }

    /**
     * Looks up the private mDaySpinner field on the picker's runtime class and sets that view to
     * GONE, so year and month stay visible; when the class has no field of that name, nothing
     * changes.
     */
    private void hidDay(DatePicker datePicker) {
        Field[] datePickerfFields = datePicker.getClass().getDeclaredFields();

        for (Field datePickerField : datePickerfFields) {
            if ("mDaySpinner".equals(datePickerField.getName())) {
                datePickerField.setAccessible(true);
                Object dayPicker = new Object();
                try {
                    dayPicker = datePickerField.get(datePicker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                ((View) dayPicker).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 表明点击了对话框上的确定按钮
        if (which == BUTTON_POSITIVE) {
            tryNotifyDateSet();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Only events from the start picker are handled; calling init with the new date also keeps
        // this dialog registered as the listener.
        if (view.getId() == R.id.datePickerStart) {

            mDatePicker_start.init(year, monthOfYear, dayOfMonth, this);
        }
    }

    /**
     * 获取起始日期控件
     **/
    public DatePicker getDatePickerStart() {
        return mDatePicker_start;
    }

    /**
     * 设定起始控件日期
     **/
    public void updateStartDate(int year, int monthOfYear, int dayOfMonth) {

        mDatePicker_start.updateDate(year, monthOfYear, dayOfMonth);

    }

    private void tryNotifyDateSet() {
        if (mCallBack != null) {
            // Clearing focus commits any value still being typed into a spinner field before the
            // date is read.
            mDatePicker_start.clearFocus();
            // The month comes straight from DatePicker.getMonth, so it counts from zero (January
            // is 0).
            mCallBack.onDateSet(mDatePicker_start, mDatePicker_start.getYear(),
                    mDatePicker_start.getMonth(), mDatePicker_start.getDayOfMonth());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Stores the picker's date on top of the dialog's own state so that a recreated dialog can
        // show it again.
        state.putInt(START_YEAR, mDatePicker_start.getYear());
        state.putInt(START_MONTH, mDatePicker_start.getMonth());
        state.putInt(START_DAY, mDatePicker_start.getDayOfMonth());
        return state;
    }

    // 恢复DatePicker的状态
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 for a missing key, so a Bundle without these entries passes 0 for that
        // field to init.
        int startyear = savedInstanceState.getInt(START_YEAR);
        int startmonth = savedInstanceState.getInt(START_MONTH);
        int startday = savedInstanceState.getInt(START_DAY);
        mDatePicker_start.init(startyear, startmonth, startday, this);
    }
}
