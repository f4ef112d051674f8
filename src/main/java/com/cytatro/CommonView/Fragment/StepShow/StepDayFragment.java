/*
 * Shows one day's step counts as a 24-bar chart, one bar per hour slot labelled 0 to 23, or a text
 * message instead when every count is zero. onCreate fills the labels, onCreateView inflates the
 * layout and styles the chart through initView, and setData fills or refreshes the single bar data
 * set. setData uses the views found in onCreateView, so it must not run before the view exists.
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
import com.cytatro.CommonView.Interface.IViewStepDeal;
import com.cytatro.CommonView.PlugIn.MyYMarkView;
import com.cytatro.CommonView.PlugIn.XYMarkerView;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StepDayFragment  extends Fragment implements IViewStepDeal {
    BarChart  stepDayBarChart;
    XdshApplication app;
    /**
     * Labels for the 24 bars; bar position i on the x axis shows element i.
     */
    List<Integer> dayXAxis;
    /**
     * Number of bars setData builds; it reads this many entries from its input, so the array must
     * hold at least 24 values.
     */
    int axisNum;
    TextView tvInformation;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = XdshApplication.getInstance();
        dayXAxis = Arrays.asList(0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23) ;
        axisNum = 24 ;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_stepday_fragment,null);
        stepDayBarChart  =(BarChart) view.findViewById(R.id.stepDayBarChart);
        tvInformation = (TextView) view.findViewById(R.id.information);
        // initView runs here and not in onCreate because it needs the chart from the layout just
        // inflated.
        initView();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        stepDayBarChart.setTouchEnabled(true);
        stepDayBarChart.setScaleEnabled(false);
        stepDayBarChart.getDescription().setEnabled(false);
        stepDayBarChart.setMaxVisibleValueCount(60);
        stepDayBarChart.setPinchZoom(false);
        stepDayBarChart.setDrawBarShadow(false);
        stepDayBarChart.setDrawGridBackground(false);
        XAxis xAxis = stepDayBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The position is truncated to int and wrapped by the list size, so 5.0 gives "5"
                // and 25.0 gives 25 % 24 = 1, shown as "1".
                return "" +
                        dayXAxis.get(((int)value) % dayXAxis.size());
            }
        };
        xAxis.setValueFormatter(formatter);
        // The marker shares this formatter, so a tapped bar is labelled with the same hour text as
        // the axis.
        XYMarkerView mv = new XYMarkerView(getContext(), formatter);
        mv.setChartView(stepDayBarChart);
        stepDayBarChart.setMarker(mv);
        stepDayBarChart.getAxisLeft().setDrawGridLines(false);
        Legend ld = stepDayBarChart.getLegend();
        ld.setEnabled(false);
        // This later call overrides the false set above; the left axis is then disabled, leaving
        // the right axis, set up below, to show values.
        stepDayBarChart.getAxisLeft().setDrawGridLines(true);
        stepDayBarChart.getAxisLeft().setEnabled(false);
        stepDayBarChart.getAxisRight().setSpaceBottom(0);
        stepDayBarChart.getAxisLeft().setSpaceBottom(0);
        stepDayBarChart.getAxisRight().setDrawAxisLine(false);
        stepDayBarChart.getAxisRight().setLabelCount(2);
        stepDayBarChart.getAxisLeft().setValueFormatter(new MyYMarkView());
    }

    @Override
    public void setData(int[] date) {
        // Sums every entry to choose between chart and message; a total of zero, such as an
        // all-zero array, hides the chart and shows the information text.
        int flag1 = 0;
        for (int i = 0; i < date.length; i++) {
            flag1 = flag1 + date[i];
        }
        if (flag1 == 0) {
            tvInformation.setVisibility(View.VISIBLE);
            stepDayBarChart.setVisibility(View.GONE);
        } else {
            tvInformation.setVisibility(View.GONE);
            stepDayBarChart.setVisibility(View.VISIBLE);
        }
        // Only the first 24 values become bars; any extra values still count toward the total
        // above but are not drawn.
        ArrayList<BarEntry> stepyEntryList = new ArrayList<>();
        for ( int i = 0; i < axisNum ; i++) {
            stepyEntryList.add(new BarEntry(i, date[i]));//date为实际数据
        }
        BarDataSet stepBarDataSet;
        // After the first call the chart already has a data set, so its entries are swapped in
        // place and both data and chart recompute their ranges; the colour, hidden value labels
        // and half-width bars are set only when the data set is first created.
        if (stepDayBarChart.getData() != null &&
                stepDayBarChart.getData().getDataSetCount() > 0
                ) {
            stepBarDataSet = (BarDataSet) stepDayBarChart.getData().getDataSetByIndex(0);
            stepBarDataSet.setValues(stepyEntryList);
            stepDayBarChart.getData().notifyDataChanged();
            stepDayBarChart.notifyDataSetChanged();
        } else {
            stepBarDataSet = new BarDataSet(stepyEntryList, "日期设置");
            stepBarDataSet.setColors(new int[]{Color.parseColor("#99ffff")});
            stepBarDataSet.setDrawValues(false);
            ArrayList<IBarDataSet> dataSet = new ArrayList<>();
            dataSet.add(stepBarDataSet);
            BarData barData = new BarData(dataSet);
            barData.setBarWidth(0.5f);
            stepDayBarChart.setData(barData);
            // Makes the x range cover the full width of the first and last bars so they are not
            // cut off.
            stepDayBarChart.setFitBars(true);
        }
        stepDayBarChart.invalidate();
    }

}
