package com.cytatro.CommonView.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom dialog with wheels for year, month, day, hour and minute, limited to the range from start
 * to end (both "yyyy-MM-dd HH:mm"). "确定" hands the picked time to the ResultHandler as
 * "yyyy-MM-dd HH:mm"; with showSpecificTime(false) the hour and minute wheels are hidden and the
 * time part is whatever the range leaves. If start or end cannot be read, or start is after end,
 * show does nothing.
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String time);
    }

    private static final String FORMAT_TIME = "yyyy-MM-dd HH:mm";
    private static final String FORMAT_DATE = "yyyy-MM-dd";

    private final Context context;
    private final ResultHandler handler;
    private Calendar startCalendar;
    private Calendar endCalendar;
    private final Calendar selected = Calendar.getInstance();
    private boolean canAccess;
    private boolean showTime = true;
    private boolean loop;

    private Dialog dialog;
    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    public CustomDatePicker(Context context, ResultHandler resultHandler, String startDate, String endDate) {
        this.context = context;
        this.handler = resultHandler;
        startCalendar = parse(startDate);
        endCalendar = parse(endDate);
        canAccess = startCalendar != null && endCalendar != null && !startCalendar.after(endCalendar);
    }

    /**
     * Opens the dialog at time ("yyyy-MM-dd HH:mm" or "yyyy-MM-dd"), moved into the range if it
     * lies outside; an unreadable time opens it at the end of the range.
     */
    public void show(String time) {
        if (!canAccess) {
            return;
        }
        Calendar at = parse(time);
        selected.setTimeInMillis((at == null ? endCalendar : at).getTimeInMillis());
        if (dialog == null) {
            initDialog();
        }
        refresh();
        dialog.show();
    }

    public void showSpecificTime(boolean show) {
        showTime = show;
        if (dialog != null) {
            hourPicker.setVisibility(show ? View.VISIBLE : View.GONE);
            minutePicker.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setIsLoop(boolean isLoop) {
        loop = isLoop;
        if (dialog != null) {
            refresh();
        }
    }

    private static Calendar parse(String time) {
        if (time == null) {
            return null;
        }
        String[] formats = {FORMAT_TIME, FORMAT_DATE};
        for (String format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            sdf.setLenient(false);
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sdf.parse(time.trim()));
                return calendar;
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    private void initDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = headerText("取消");
        TextView title = headerText("");
        TextView confirm = headerText("确定");
        confirm.setTextColor(Color.parseColor("#0FB5EF"));
        header.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        yearPicker = addWheel(wheels, false);
        monthPicker = addWheel(wheels, true);
        dayPicker = addWheel(wheels, true);
        hourPicker = addWheel(wheels, true);
        minutePicker = addWheel(wheels, true);
        hourPicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
        minutePicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME, Locale.CHINA);
                handler.handle(sdf.format(selected.getTime()));
                dialog.dismiss();
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView headerText(String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        return textView;
    }

    private NumberPicker addWheel(LinearLayout parent, boolean twoDigits) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (twoDigits) {
            picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format(Locale.CHINA, "%02d", value);
                }
            });
        }
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                readWheels();
                refresh();
            }
        });
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * Takes the wheels' values into selected; a day past the end of the new month becomes its
     * last day.
     */
    private void readWheels() {
        selected.set(Calendar.DAY_OF_MONTH, 1);
        selected.set(Calendar.YEAR, yearPicker.getValue());
        selected.set(Calendar.MONTH, monthPicker.getValue() - 1);
        selected.set(Calendar.DAY_OF_MONTH, Math.min(dayPicker.getValue(), selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        selected.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        selected.set(Calendar.MINUTE, minutePicker.getValue());
    }

    /**
     * Moves selected into the range, then sets every wheel's bounds from the range and the
     * fields above it, and its value from selected.
     */
    private void refresh() {
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        if (selected.before(startCalendar)) {
            selected.setTimeInMillis(startCalendar.getTimeInMillis());
        } else if (selected.after(endCalendar)) {
            selected.setTimeInMillis(endCalendar.getTimeInMillis());
        }
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);

        boolean atStart = true;
        boolean atEnd = true;
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
        NumberPicker[] pickers = {yearPicker, monthPicker, dayPicker, hourPicker, minutePicker};
        for (int i = 0; i < fields.length; i++) {
            int field = fields[i];
            // Months are shown 1 to 12 while Calendar counts them from 0.
            int shift = field == Calendar.MONTH ? 1 : 0;
            int min = atStart ? startCalendar.get(field) : selected.getActualMinimum(field);
            int max = atEnd ? endCalendar.get(field) : selected.getActualMaximum(field);
            int value = selected.get(field);
            setWheel(pickers[i], min + shift, max + shift, value + shift);
            atStart = atStart && value == startCalendar.get(field);
            atEnd = atEnd && value == endCalendar.get(field);
        }
    }

    private void setWheel(NumberPicker picker, int min, int max, int value) {
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setMinValue(min);
        picker.setValue(value);
        picker.setWrapSelectorWheel(loop);
    }
}
