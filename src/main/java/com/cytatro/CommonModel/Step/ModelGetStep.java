/*
 * Builds step summaries from the STEP_MOTION table for the current user: 24 hourly values for
 * today, daily totals for the last 30 days, and the last 7 of those totals as the week. init must
 * run first to obtain the database. getStep then rebuilds and caches the day/week/month map, and
 * compareStep checks that cached map against remote arrays, so getStep has to be called before
 * compareStep.
 */
package com.cytatro.CommonModel.Step;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.Utils.DataUtils;
import com.cytatro.Share.XdshApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelGetStep implements IModelGetStep {

    final String HOURTYPE = "hour";
    final String DAYTYPE = "day";
    /**
     * These three arrays are reused on every refresh and put directly into the returned map, so a
     * map returned earlier shows later updates. When a query gives the wrong number of rows, the
     * previous contents stay.
     */
    public int[] stepDataDay = new int[24];
    public int[] stepDataWeek = new int[7];
    public int[] stepDataMonth = new int[30];
    SQLiteDatabase xdshDB;
    XdshApplication app;
    Map<String, int[]> stepData;

    @Override
    public void init() {
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
    }

    @Override
    public Map getStep() {
        Date date = new Date(System.currentTimeMillis());
        String phone = UserInfo.getInstance().getPhone();
        return stepData = updateLocalStepData(date,phone);
    }

    @Override
    public int compareStep(Map<String, int[]> remoteData) {
        int coincideData = 0;
        // Each matching period sets its own bit: day 1, week 16, month 256. For example, day and
        // month matching but week not gives 1 | 256 = 257.
        if (compareDay(stepData.get("day"), remoteData.get("day"))) coincideData |= 1;
        if (compareWeek(stepData.get("week"),remoteData.get("week"))) coincideData |= 16;
        if (compareMonth(stepData.get("month"), remoteData.get("month"))) coincideData |= 256;
        return coincideData;
    }

    @Override
    public boolean compareDay(int[] localData, int[] remoteData) {
        return DataUtils.compareData(localData,remoteData);
    }

    @Override
    public boolean compareWeek(int[] localData, int[] remoteData) {
        return DataUtils.compareData(localData,remoteData);
    }

    @Override
    public boolean compareMonth(int[] localData, int[] remoteData) {
        return DataUtils.compareData(localData,remoteData);
    }

    public Map updateLocalStepData(Date date,String phone) {
        int i;
        //更新天历史数据
        List list = getStepDataDay(date, HOURTYPE, phone);
        // Only a full set of 24 hourly rows replaces today's values; fewer or more rows leave the
        // array as it was.
        if (list != null && list.size() == stepDataDay.length) {
            for (i = 0; i < stepDataDay.length; i++) {
                stepDataDay[i] = (int) list.get(i);

            }
        }
        //更新周,月历史数据
        list = getStepDataMonth(date);
        if (list != null && list.size() == stepDataMonth.length) {
            for (i = 0; i < stepDataMonth.length; i++) {
                stepDataMonth[i] = (int) list.get(i);
                // The last seven of the 30 days feed the week: i from 23 to 29 maps to week index
                // 0 to 6, and index 6 is the given date itself.
                if (30 - i <= 7)
                    stepDataWeek[i - 23] = (int) list.get(i);
            }
        }

        Map map = new HashMap<String,int[]>();
        map.put("day",stepDataDay);
        map.put("week",stepDataWeek);
        map.put("month",stepDataMonth);

        return map;

    }

    private List<Integer> getStepDataDay(Date date, String hourS, String phone) {

        List<Integer> stepData = new ArrayList<>();
        List<Integer> stepDataDay = new ArrayList<>();
        String queryDate ;
        // Type "hour" returns one value per stored hour row in clockNum order. Type "day" returns
        // a single-element list holding their sum, or 0 when there are no rows. Any other type
        // gives null.
        if (hourS == null)
            return null;

        /**
         * 查询指定日期数据
         */
        queryDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        Cursor cursor;
        cursor = xdshDB.rawQuery("select stepData,clockNum from STEP_MOTION where date = ? and phone=? order by clockNum asc", new String[]{queryDate,phone});
        while (cursor.moveToNext()) {
            stepData.add(cursor.getInt(0));
            Log.i("getTodayTest","clockNum is "+cursor.getString(1));
        }
        cursor.close();
        if (hourS.equals(HOURTYPE))
            return stepData;
        else if (hourS.equals(DAYTYPE)) {
            int n = 0;
            for (int i = 0; i < stepData.size(); i++) {
                n += stepData.get(i);
            }
            stepDataDay.add(n);
            return stepDataDay;
        }
        return null;
    }


    private List<Integer> getStepDataMonth(Date date) {
        Calendar calender = Calendar.getInstance();
        calender.setTime(date);
        // Stepping back 30 days and then forward one day per iteration covers the 29 days before
        // the given date plus the date itself, oldest first.
        calender.add(Calendar.DAY_OF_MONTH, -30);
        Date dateNew;
        List<Integer> stepDataMonth = new ArrayList<>();

        for (int i = 0; i < 30; i++) {
            calender.add(Calendar.DAY_OF_MONTH, 1);
            List liTemp;
            dateNew = calender.getTime();
            liTemp = getStepDataDay(dateNew, DAYTYPE, UserInfo.getInstance().getPhone());
            // A "day" query always yields exactly one element, so each day contributes its total,
            // or 0 when it has no rows.
            if (liTemp != null && liTemp.size() == 1) {
                stepDataMonth.add((Integer) liTemp.get(0));
            }
            else
                stepDataMonth.add(0);
        }
        return stepDataMonth;
    }


}
