package com.cytatro.CommonView.Tools.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cytatro.CommonView.Tools.entity.CalendarInfo;
import com.cytatro.CommonView.Tools.theme.IDayTheme;

import java.util.Calendar;
import java.util.List;

/**
 * One month as a grid of 7 columns, Sunday first, and one row per week that holds a day of the
 * month. Subclasses draw the cells through the hooks; this class lays out the grid, turns a tap
 * on a day into IDateClick and a horizontal swipe into paging (a swipe to the right shows the
 * previous month, to the left the next one).
 *
 * selYear and selMonth (1 to 12) are the month on show and selDay the chosen day in it;
 * currYear, currMonth and currDay are today.
 */
public abstract class MonthView extends View {

    public interface ILeftClick {
        void onClickOnLeft(int year, int month);
    }

    public interface IRightClick {
        void onClickOnRight(int year, int month);
    }

    public interface IDateClick {
        void onClickOnDate(int year, int month, int day);
    }

    protected static final int NUM_COLUMNS = 7;

    protected Paint paint;
    protected IDayTheme theme;

    /** Cell size in pixels, set on each draw. */
    protected float rowSize;
    protected float columnSize;

    protected int selYear;
    protected int selMonth;
    protected int selDay;

    protected int currYear;
    protected int currMonth;
    protected int currDay;

    protected float density;

    protected List<CalendarInfo> calendarInfos;

    private ILeftClick leftClick;
    private IRightClick rightClick;
    private IDateClick dateClick;

    private final int touchSlop;
    private float downX;
    private float downY;

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        Calendar calendar = Calendar.getInstance();
        currYear = calendar.get(Calendar.YEAR);
        currMonth = calendar.get(Calendar.MONTH) + 1;
        currDay = calendar.get(Calendar.DAY_OF_MONTH);
        selYear = currYear;
        selMonth = currMonth;
        selDay = currDay;

        createTheme();
    }

    /** Sets the default theme into {@link #theme}. */
    protected abstract void createTheme();

    /** Draws the lines of a month that has the given number of rows. */
    protected abstract void drawLines(Canvas canvas, int row);

    protected abstract void drawRest(Canvas canvas, int row, int column, int year, int month, int day);

    protected abstract void drawBG(Canvas canvas, int column, int row, int day);

    protected abstract void drawDecor(Canvas canvas, int column, int row, int year, int month, int day);

    protected abstract void drawText(Canvas canvas, int column, int row, int year, int month, int day);

    public void setTheme(IDayTheme theme) {
        this.theme = theme;
        requestLayout();
        invalidate();
    }

    public void setCalendarInfos(List<CalendarInfo> calendarInfos) {
        this.calendarInfos = calendarInfos;
        invalidate();
    }

    public void setLeftClick(ILeftClick leftClick) {
        this.leftClick = leftClick;
    }

    public void setRightClick(IRightClick rightClick) {
        this.rightClick = rightClick;
    }

    public void setDateClick(IDateClick dateClick) {
        this.dateClick = dateClick;
    }

    public int getSelYear() {
        return selYear;
    }

    public int getSelMonth() {
        return selMonth;
    }

    /**
     * The description of the first mark on that date, or "" when there is none.
     */
    protected String iscalendarInfo(int year, int month, int day) {
        if (calendarInfos == null) {
            return "";
        }
        for (CalendarInfo info : calendarInfos) {
            if (info.year == year && info.month == month && info.day == day) {
                return info.des;
            }
        }
        return "";
    }

    /** Shows the previous month and reports it to ILeftClick. */
    public void onLeftClick() {
        showMonth(selMonth == 1 ? selYear - 1 : selYear, selMonth == 1 ? 12 : selMonth - 1, -1);
        if (leftClick != null) {
            leftClick.onClickOnLeft(selYear, selMonth);
        }
    }

    /** Shows the next month and reports it to IRightClick. */
    public void onRightClick() {
        showMonth(selMonth == 12 ? selYear + 1 : selYear, selMonth == 12 ? 1 : selMonth + 1, 1);
        if (rightClick != null) {
            rightClick.onClickOnRight(selYear, selMonth);
        }
    }

    /**
     * The chosen day is kept, or moved to the month's last day when the month is shorter.
     * direction is -1 for an earlier month and 1 for a later one.
     */
    private void showMonth(int year, int month, int direction) {
        selYear = year;
        selMonth = month;
        selDay = Math.min(selDay, getMonthDays(year, month));
        requestLayout();
        invalidate();
        if (theme != null && theme.smoothMode() == 1 && getWidth() > 0) {
            setTranslationX(direction * getWidth() / 3f);
            animate().translationX(0).setDuration(200).start();
        }
    }

    protected int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Column of the 1st of the month, 0 for Sunday. */
    protected int getFirstColumn(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /** Rows of the month on show: 4 to 6. */
    protected int getRows() {
        int cells = getFirstColumn(selYear, selMonth) + getMonthDays(selYear, selMonth);
        return (cells + NUM_COLUMNS - 1) / NUM_COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        float rowHeight = theme.dateHeight() > 0 ? theme.dateHeight() * density : width / (float) NUM_COLUMNS;
        int height = resolveSize((int) (rowHeight * getRows()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rows = getRows();
        columnSize = getWidth() / (float) NUM_COLUMNS;
        rowSize = getHeight() / (float) rows;

        canvas.drawColor(theme.colorMonthView());
        drawLines(canvas, rows);

        int firstColumn = getFirstColumn(selYear, selMonth);
        int days = getMonthDays(selYear, selMonth);
        for (int day = 1; day <= days; day++) {
            int cell = firstColumn + day - 1;
            int row = cell / NUM_COLUMNS;
            int column = cell % NUM_COLUMNS;
            paint.setTextSize(theme.sizeDay_DP() * density);
            drawBG(canvas, column, row, day);
            drawRest(canvas, row, column, selYear, selMonth, day);
            drawDecor(canvas, column, row, selYear, selMonth, day);
            drawText(canvas, column, row, selYear, selMonth, day);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    performClick();
                    onTap(event.getX(), event.getY());
                } else if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > getWidth() / 5f) {
                    if (dx > 0) {
                        onLeftClick();
                    } else {
                        onRightClick();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** Chooses the day under the point; a blank cell is ignored. */
    private void onTap(float x, float y) {
        if (columnSize <= 0 || rowSize <= 0) {
            return;
        }
        int column = (int) (x / columnSize);
        int row = (int) (y / rowSize);
        if (column < 0 || column >= NUM_COLUMNS || row < 0 || row >= getRows()) {
            return;
        }
        int day = row * NUM_COLUMNS + column - getFirstColumn(selYear, selMonth) + 1;
        if (day < 1 || day > getMonthDays(selYear, selMonth)) {
            return;
        }
        selDay = day;
        invalidate();
        if (dateClick != null) {
            dateClick.onClickOnDate(selYear, selMonth, selDay);
        }
    }
}
