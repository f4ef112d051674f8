package com.cytatro.CommonView.Tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytatro.CommonView.Tools.component.CircleMonthView;
import com.cytatro.CommonView.Tools.component.MonthView;
import com.cytatro.CommonView.Tools.entity.CalendarInfo;
import com.cytatro.CommonView.Tools.theme.DefaultDayTheme;
import com.cytatro.CommonView.Tools.theme.IDayTheme;

import java.util.List;

/**
 * A month calendar: a title bar with the month on show between a left and a right arrow, the
 * weekday names from Sunday to Saturday, and a CircleMonthView. The arrows page like a swipe on
 * the month; either way the title follows before the caller's ILeftClick or IRightClick is told.
 */
public class CircleCalendarView extends LinearLayout {

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};

    private final TextView tvLeft;
    private final TextView tvTitle;
    private final TextView tvRight;
    private final TextView[] tvWeeks = new TextView[WEEK_NAMES.length];
    private final CircleMonthView monthView;

    private MonthView.ILeftClick leftClick;
    private MonthView.IRightClick rightClick;

    public CircleCalendarView(Context context) {
        this(context, null);
    }

    public CircleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        tvLeft = createText(context, "<", 18);
        tvTitle = createText(context, "", 18);
        tvRight = createText(context, ">", 18);
        tvLeft.setPadding(padding * 2, padding, padding * 2, padding);
        tvRight.setPadding(padding * 2, padding, padding * 2, padding);
        titleBar.addView(tvLeft, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleBar.addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(tvRight, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekBar = new LinearLayout(context);
        weekBar.setOrientation(HORIZONTAL);
        for (int i = 0; i < WEEK_NAMES.length; i++) {
            tvWeeks[i] = createText(context, WEEK_NAMES[i], 14);
            tvWeeks[i].setPadding(0, padding / 2, 0, padding / 2);
            weekBar.addView(tvWeeks[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        monthView = new CircleMonthView(context, null);
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        monthView.setLeftClick(new MonthView.ILeftClick() {
            @Override
            public void onClickOnLeft(int year, int month) {
                showTitle();
                if (leftClick != null) {
                    leftClick.onClickOnLeft(year, month);
                }
            }
        });
        monthView.setRightClick(new MonthView.IRightClick() {
            @Override
            public void onClickOnRight(int year, int month) {
                showTitle();
                if (rightClick != null) {
                    rightClick.onClickOnRight(year, month);
                }
            }
        });
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthView.onLeftClick();
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthView.onRightClick();
            }
        });

        showColors(new DefaultDayTheme());
        showTitle();
    }

    private static TextView createText(Context context, String text, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return textView;
    }

    private void showTitle() {
        tvTitle.setText(monthView.getSelYear() + "年" + monthView.getSelMonth() + "月");
    }

    /** Saturday and Sunday take the weekend colour, the title and arrows the weekday one. */
    private void showColors(IDayTheme theme) {
        setBackgroundColor(theme.colorMonthView());
        tvLeft.setTextColor(theme.colorWeekday());
        tvTitle.setTextColor(theme.colorWeekday());
        tvRight.setTextColor(theme.colorWeekday());
        for (int i = 0; i < tvWeeks.length; i++) {
            boolean weekend = i == 0 || i == tvWeeks.length - 1;
            tvWeeks[i].setTextColor(weekend ? theme.colorWeekend() : theme.colorWeekday());
        }
    }

    public void setDayTheme(IDayTheme theme) {
        monthView.setTheme(theme);
        showColors(theme);
    }

    public void setLeftClick(MonthView.ILeftClick leftClick) {
        this.leftClick = leftClick;
    }

    public void setRightClick(MonthView.IRightClick rightClick) {
        this.rightClick = rightClick;
    }

    public void setDateClick(MonthView.IDateClick dateClick) {
        monthView.setDateClick(dateClick);
    }

    public void setCalendarInfos(List<CalendarInfo> calendarInfos) {
        monthView.setCalendarInfos(calendarInfos);
    }

    /** Redraws the month, e.g. after the list given to setCalendarInfos has changed. */
    public void setRefresh() {
        monthView.invalidate();
    }
}
