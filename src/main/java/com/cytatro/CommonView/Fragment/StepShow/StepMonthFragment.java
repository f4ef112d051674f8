/*
 * Shows step counts for the last 30 days as a bar chart labelled with month-day dates, or a text
 * message when all counts are zero. onCreate builds the 30 date labels, onCreateView inflates the
 * layout and styles the chart through initView, and setData fills or refreshes the one bar data
 * set. sendXInformation rebuilds the labels from the current clock so the axis can follow a change
 * of day. Both setData and sendXInformation use the chart from onCreateView. Bars and labels share
 * positions 0 to 29, joined by a formatter that reads the label list each time it runs.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StepMonthFragment extends Fragment implements IViewStepDeal , Change_step_x {
    BarChart stepMonthBarChart;
    XdshApplication app;
    /**
     * Date labels for the 30 bars, oldest first; setData_x only appends to this list.
     */
    List<String> monthXAxis = new ArrayList<>();
    int axisNum ;
    TextView tvInformation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = XdshApplication.getInstance();
        axisNum = 30 ;
        setData_x();
    }
    /**
     * Builds labels for the 30 days ending today: the calendar is moved back 30 days, then each
     * loop step adds one day before recording it, so the first label is 29 days before today and
     * the last is today. Uses the device's default time zone and locale.
     */
    private void setData_x() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        Date currentTime = new Date(System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        c.add(Calendar.DAY_OF_MONTH, - axisNum);
        for (int i =0 ; i<axisNum;i++){
            c.add(Calendar.DAY_OF_MONTH, +1);
            Date r_data = c.getTime();
            String s_date = sdf.format(r_data);
            monthXAxis.add(s_date);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_stepmonth_fragment,null);
        stepMonthBarChart  =(BarChart) view.findViewById(R.id.stepMonthBarChart);
        tvInformation = (TextView) view.findViewById(R.id.information);
        initView();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        stepMonthBarChart.setTouchEnabled(true);
        stepMonthBarChart.setScaleEnabled(false);
        stepMonthBarChart.getDescription().setEnabled(false);
        stepMonthBarChart.setMaxVisibleValueCount(60);
        stepMonthBarChart.setPinchZoom(false);
        stepMonthBarChart.setDrawBarShadow(false);
        stepMonthBarChart.setDrawGridBackground(false);
        XAxis xAxis = stepMonthBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Bar position 3 shows the fourth label; the modulo keeps the index inside the
                // list, which holds 30 labels as long as sendXInformation clears before
                // rebuilding.
                return "" +
                        monthXAxis.get(((int)value) % monthXAxis.size());
            }
        };
        xAxis.setValueFormatter(formatter);
        // The marker shares the formatter, so a tapped bar shows the same date as its axis label.
        XYMarkerView mv = new XYMarkerView(getContext(), formatter);
        mv.setChartView(stepMonthBarChart);
        stepMonthBarChart.setMarker(mv);
        stepMonthBarChart.getAxisLeft().setDrawGridLines(false);
        Legend ld = stepMonthBarChart.getLegend();
        ld.setEnabled(false);
        stepMonthBarChart.getAxisLeft().setDrawGridLines(true);
        stepMonthBarChart.getAxisLeft().setEnabled(false);
        stepMonthBarChart.getAxisRight().setSpaceBottom(0);
        stepMonthBarChart.getAxisLeft().setSpaceBottom(0);
        stepMonthBarChart.getAxisRight().setDrawAxisLine(false);
        stepMonthBarChart.getAxisRight().setLabelCount(2);
        stepMonthBarChart.getAxisLeft().setValueFormatter(new MyYMarkView());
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
            stepMonthBarChart.setVisibility(View.GONE);
            tvInformation.setVisibility(View.VISIBLE);
        } else {
            tvInformation.setVisibility(View.GONE);
            stepMonthBarChart.setVisibility(View.VISIBLE);
        }
        // Any length other than 30 returns here and leaves the earlier bars in place, though
        // visibility has already been set from this input's total.
        if ( date.length != axisNum ){
            return ;
        }
        ArrayList<BarEntry> stepyEntryList = new ArrayList<>();
        for ( int i = 0; i < axisNum ; i++) {
            stepyEntryList.add(new BarEntry(i, date[i]));//date为实际数据
        }
        BarDataSet stepBarDataSet;
        // On later calls the existing data set is reused and its entries replaced, and both data
        // and chart recompute their ranges; colour, hidden value labels and half-width bars are
        // set only when the data set is first created.
        if (stepMonthBarChart.getData() != null &&
                stepMonthBarChart.getData().getDataSetCount() > 0
                ) {
            stepBarDataSet = (BarDataSet) stepMonthBarChart.getData().getDataSetByIndex(0);
            stepBarDataSet.setValues(stepyEntryList);
            stepMonthBarChart.getData().notifyDataChanged();
            stepMonthBarChart.notifyDataSetChanged();
        } else {
            stepBarDataSet = new BarDataSet(stepyEntryList, "日期设置");
            stepBarDataSet.setColors(new int[]{Color.parseColor("#99ffff")});
            stepBarDataSet.setDrawValues(false);
            ArrayList<IBarDataSet> dataSet = new ArrayList<>();
            dataSet.add(stepBarDataSet);
            BarData barData = new BarData(dataSet);
            barData.setBarWidth(0.5f);
            stepMonthBarChart.setData(barData);
            stepMonthBarChart.setFitBars(true);
        }
        stepMonthBarChart.invalidate();
    }

    @Override
    public void sendXInformation() {
        // Clearing first is required because setData_x appends; without it the list would grow to
        // 60 and position i would keep showing the old label at index i.
        monthXAxis.clear();
        setData_x();
        XAxis xAxis = stepMonthBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // The marker still holds the formatter from initView, but that one reads the same
        // monthXAxis list, so it sees the rebuilt labels too. No redraw is requested here; the new
        // labels appear on the chart's next draw.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "" +
                        monthXAxis.get(((int)value) % monthXAxis.size());
            }
        });
    }
}
