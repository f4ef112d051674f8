/*
 * Shows step counts for the last seven days as a bar chart labelled with weekday names, ending on
 * today, or a text message when all counts are zero. onCreate builds the label order from today's
 * weekday, onCreateView inflates the layout and styles the chart through initView, and setData
 * fills or refreshes the one bar data set. sendXInformation rebuilds the labels from the current
 * clock so the axis can follow a change of day. Both setData and sendXInformation use the chart
 * from onCreateView. Bars and labels share positions 0 to 6 through a formatter that reads the
 * label list each time it runs.
 */
package com.cytatro.CommonView.Fragment.StepShow;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.th802.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.cytatro.CommonView.Interface.Change_step_x;
import com.cytatro.CommonView.Interface.IViewStepDeal;
import com.cytatro.CommonView.PlugIn.MyYMarkView;
import com.cytatro.CommonView.PlugIn.XYMarkerView;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StepWeekFragment  extends Fragment implements IViewStepDeal ,Change_step_x{
    BarChart stepWeekBarChart;
    XdshApplication app;
    /**
     * Labels for the 7 bars in display order, ending with today's weekday; setData_x only appends
     * to this list.
     */
    List<String> weekXAxis = new ArrayList<>();
    /**
     * Weekday names in Monday-first order: index 0 is Monday and index 6 is Sunday.
     */
    String[] weekXAxisSet = new String[]{"星期一","星期二","星期三","星期四","星期五","星期六" ,"星期天"};
    int axisNum ;
    TextView tvInformation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = XdshApplication.getInstance();
        axisNum = 7 ;
        setData_x();
    }

    private void setData_x() {
        Date currentTime = new Date(System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        int i2_week=   c.get(Calendar.DAY_OF_WEEK);
        int i_index_week = -1;
        // Turns Calendar's Sunday-first DAY_OF_WEEK into the Monday-first index used by
        // weekXAxisSet; all seven constants have a case, so the -1 start value is always replaced.
        switch (i2_week) {
            case Calendar.SUNDAY:  i_index_week = 6;break;
            case Calendar.MONDAY: i_index_week = 0;break;
            case Calendar.TUESDAY: i_index_week = 1 ;break;
            case Calendar.WEDNESDAY: i_index_week = 2;break;
            case Calendar.THURSDAY: i_index_week = 3;break;
            case Calendar.FRIDAY: i_index_week = 4;break;
            case Calendar.SATURDAY: i_index_week = 5;break;
        }
        // With i from 1 to 7, the first label is the weekday after today and the last, at i = 7,
        // is today. On a Wednesday, index 2 gives indices 3, 4, 5, 6, 0, 1, 2, so the labels run
        // Thursday through Wednesday.
        for (int i=1;i<=7;i++){
            weekXAxis.add(weekXAxisSet[(i_index_week+i)%7]);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_stepweek_fragment,null);
        stepWeekBarChart  =(BarChart) view.findViewById(R.id.stepWeekBarChart);
        tvInformation = (TextView) view.findViewById(R.id.information);
        initView();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        stepWeekBarChart.setTouchEnabled(true);
        stepWeekBarChart.setScaleEnabled(false);
        stepWeekBarChart.getDescription().setEnabled(false);
        stepWeekBarChart.setMaxVisibleValueCount(60);
        stepWeekBarChart.setPinchZoom(false);
        stepWeekBarChart.setDrawBarShadow(false);
        stepWeekBarChart.setDrawGridBackground(false);
        XAxis xAxis = stepWeekBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Bar position 0 shows the oldest weekday and position 6 shows today; the modulo
                // keeps the index inside the seven labels as long as sendXInformation clears
                // before rebuilding.
                return "" +
                        weekXAxis.get(((int)value) % weekXAxis.size());
            }
        };
        xAxis.setValueFormatter(formatter);
        // The marker shares the formatter, so a tapped bar shows the same weekday as its axis
        // label.
        XYMarkerView mv = new XYMarkerView(getContext(), formatter);
        mv.setChartView(stepWeekBarChart);
        stepWeekBarChart.setMarker(mv);
        stepWeekBarChart.getAxisLeft().setDrawGridLines(false);
        Legend ld = stepWeekBarChart.getLegend();
        ld.setEnabled(false);
        stepWeekBarChart.getAxisLeft().setDrawGridLines(true);
        stepWeekBarChart.getAxisLeft().setEnabled(false);
        stepWeekBarChart.getAxisRight().setSpaceBottom(0);
        stepWeekBarChart.getAxisLeft().setSpaceBottom(0);
        stepWeekBarChart.getAxisRight().setDrawAxisLine(false);
        stepWeekBarChart.getAxisRight().setLabelCount(2);
        stepWeekBarChart.getAxisLeft().setValueFormatter(new MyYMarkView());
    }

    @Override
    public void setData(int[] date) {
        int flag1 = 0;
        for (int i = 0; i < date.length; i++) {
            flag1 = flag1 + date[i];
        }
        // A total of zero, including an all-zero array, hides the chart and shows the information
        // text.
        if (flag1 == 0) {
            tvInformation.setVisibility(View.VISIBLE);
            stepWeekBarChart.setVisibility(View.GONE);
        } else {
            tvInformation.setVisibility(View.GONE);
            stepWeekBarChart.setVisibility(View.VISIBLE);
        }
        // Any length other than 7 returns here and leaves the earlier bars in place, though
        // visibility has already been set from this input's total.
        if ( date.length != axisNum ){
            return ;
        }
        ArrayList<BarEntry> stepyEntryList = new ArrayList<>();
        // Element i of the input becomes the bar at position i, so the input must be ordered
        // oldest day first to line up with the labels.
        for ( int i = 0; i < axisNum ; i++) {
            stepyEntryList.add(new BarEntry(i, date[i]));//date为实际数据
        }
        BarDataSet stepBarDataSet;
        // On later calls the existing data set is reused and its entries replaced, and both data
        // and chart recompute their ranges; colour, hidden value labels and half-width bars are
        // set only when the data set is first created.
        if (stepWeekBarChart.getData() != null &&
                stepWeekBarChart.getData().getDataSetCount() > 0
                ) {
            stepBarDataSet = (BarDataSet) stepWeekBarChart.getData().getDataSetByIndex(0);
            stepBarDataSet.setValues(stepyEntryList);
            stepWeekBarChart.getData().notifyDataChanged();
            stepWeekBarChart.notifyDataSetChanged();
        } else {
            stepBarDataSet = new BarDataSet(stepyEntryList, "日期设置");
            stepBarDataSet.setColors(new int[]{Color.parseColor("#99ffff")});
            stepBarDataSet.setDrawValues(false);
            ArrayList<IBarDataSet> dataSet = new ArrayList<>();
            dataSet.add(stepBarDataSet);
            BarData barData = new BarData(dataSet);
            barData.setBarWidth(0.5f);
            stepWeekBarChart.setData(barData);
            stepWeekBarChart.setFitBars(true);
        }
        stepWeekBarChart.invalidate();
    }

    @Override
    public void sendXInformation() {
        // Clearing first is required because setData_x appends; without it the list would grow to
        // 14 and position i would keep showing the old label at index i.
        weekXAxis.clear();
        setData_x();
        XAxis xAxis = stepWeekBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // The marker still holds the formatter from initView, but that one reads the same
        // weekXAxis list, so it sees the rebuilt labels too. No redraw is requested here; the new
        // labels appear on the chart's next draw.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "" +
                        weekXAxis.get(((int)value) % weekXAxis.size());
            }
        });
    }
}
