/*
 * Shows a month calendar of finished ECG records for the logged-in phone and, below it, the
 * records of the chosen day, read from local SQLite tables. Calendar clicks, onResume,
 * onHiddenChanged and the local broadcasts reload through setMonthInfo, setDayInfo or both; these
 * query by date, then post message 11 or 1 to publishHandler. The handler applies the day marks to
 * the calendar or sorts the day list and rebuilds the adapter. chooseYear, chooseMonth and
 * chooseDay hold the shown date and are shared by every reload. Tapping a row normally opens a
 * history screen, and a row's button first asks which user owns the record.
 */
package com.cytatro.CommonView.Fragment.Main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonPresenter.Fragment.PreData;
import com.cytatro.CommonView.Activity.EcgHistoryActivity;
import com.cytatro.CommonView.Activity.EcgHistoryOfflineActivity;
import com.cytatro.CommonView.Dialog.SingleChoiceDialog;
import com.cytatro.CommonView.Interface.IViewEcgDataFragment;
import com.cytatro.CommonView.Tools.component.MonthView;
import com.cytatro.CommonView.Tools.entity.CalendarInfo;
import com.cytatro.CommonView.Tools.theme.IDayTheme;
import com.cytatro.CommonView.Tools.view.CircleCalendarView;
import com.cytatro.Share.Utils.BackgroundMaintenance;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ECGDataFragment extends Fragment implements IViewEcgDataFragment {

    static String TAG = "ECGDataFragment";

    @Bind(R.id.calendar)
    CircleCalendarView circleCalendarView;
    @Bind(R.id.ecgList)
    ListView lvEcg;

    /**
     * Calendar marks for the shown month, rebuilt by setMonthInfo and read by message 11.
     */
    List<CalendarInfo> list = new ArrayList<>();
    /**
     * Rows of the chosen day, one map per record with keys diagnoseNum, hasNoRead, dbIndex,
     * ecgNetID and startTime.
     */
    List<Map<String, String>> listEcg = new ArrayList<>();

    /**
     * The list the adapter shows; message 1 points it at listEcg after sorting, so it stays null
     * until that first message runs.
     */
    private List<Map<String, String>> mData;

    /**
     * Shown date, with a 1-based month; starts at today and changes with calendar clicks.
     */
    int chooseYear;
    int chooseMonth;
    int chooseDay;

    int currYear = -1;
    int currMonth = -1;
    int currDay = -1;

    XdshApplication app;
    SQLiteDatabase xdshDB;
    LocalReceiver localReceiver;

    /**
     * ecgNetID of the record last opened; a getDiagnose broadcast for this id triggers no reload,
     * and onResume resets it to -1.
     */
    long skipToHisToryECGId = -1;
    /**
     * Presenter that loads the user list and uploads a record's owner, answering through the
     * IViewEcgDataFragment callbacks below.
     */
    PreData preData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecg_data, null);
        ButterKnife.bind(this, view);

        preData = new PreData(this);

        app = XdshApplication.getInstance();
        xdshDB = app.getDB();

        Calendar calendar = Calendar.getInstance();
        currYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so April comes back as 3 and is stored as 4, matching the
        // month numbers used in queries.
        currMonth = calendar.get(Calendar.MONTH) + 1;
        currDay = calendar.get(Calendar.DAY_OF_MONTH);

        chooseYear = currYear;
        chooseMonth = currMonth;
        chooseDay = currDay;

        // Only the select background, today, month view, select day, weekday and weekend colours
        // come from resources; every other entry returns 0.
        IDayTheme iDayTheme = new IDayTheme() {
            @Override
            public int colorSelectBG() {
                return getResources().getColor(R.color.colorPrimary);
            }

            @Override
            public int colorToday() {
                return getResources().getColor(R.color.red);
            }

            @Override
            public int colorMonthView() {
                return getResources().getColor(R.color.white);
            }

            @Override
            public int colorWork() {
                return 0;
            }

            @Override
            public int colorLine() {
                return 0;
            }

            @Override
            public int sizeDay_DP() {
                return 0;
            }

            @Override
            public int sizeDesc_DP() {
                return 0;
            }

            @Override
            public int colorDesc() {
                return 0;
            }

            @Override
            public int colorDecor() {
                return 0;
            }

            @Override
            public int sizeDecor_DP() {
                return 0;
            }

            @Override
            public int dateHeight() {
                return 0;
            }

            @Override
            public int colorSelectDay() {
                return getResources().getColor(R.color.white);
            }

            @Override
            public int colorRest() {
                return 0;
            }

            @Override
            public int colorWeekday() {
                return getResources().getColor(R.color.black);
            }

            @Override
            public int colorWeekend() {
                return getResources().getColor(R.color.red);
            }

            @Override
            public int smoothMode() {
                return 0;
            }
        };

        circleCalendarView.setDayTheme(iDayTheme);

        // Row tap: the lookup below reads the record row but leaves the result unused, and the
        // actual opening happens in clickItemAction.
        lvEcg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String dbIndex = mData.get(position).get("dbIndex");
                String account = "";

                Cursor cursor = xdshDB.rawQuery("select * from ecgMainTable where _id = ? ", new String[]{dbIndex});
                while (cursor.moveToNext()) {
                    account = cursor.getString(cursor.getColumnIndex("data_type"));
                    int uid = cursor.getInt(cursor.getColumnIndex("data_id"));
                }

                if (cursor != null) {
                    cursor.close();
                }

                // clickItemAction reads the record map from listEcg and the unread flag from mData
                // at this position; both are the same list once message 1 has run.
                clickItemAction(position);
            }
        });

        // Month paging keeps chooseDay and only redraws the month marks; the day list is not
        // reloaded here.
        circleCalendarView.setLeftClick(new MonthView.ILeftClick() {
            @Override
            public void onClickOnLeft(int year, int month) {
                chooseYear = year;
                chooseMonth = month;
                setMonthInfo(chooseYear, chooseMonth);
            }
        });

        circleCalendarView.setRightClick(new MonthView.IRightClick() {
            @Override
            public void onClickOnRight(int year, int month) {
                chooseYear = year;
                chooseMonth = month;
                setMonthInfo(chooseYear, chooseMonth);
            }
        });

        // A date click clears the list and posts a refresh so the old day's rows disappear, then
        // setDayInfo loads the new day and posts its own refresh.
        circleCalendarView.setDateClick(new MonthView.IDateClick() {
            @Override
            public void onClickOnDate(int year, int month, int day) {
                chooseYear = year;
                chooseMonth = month;
                chooseDay = day;

                listEcg.clear();
                publishHandler.sendEmptyMessage(1);
                setDayInfo(chooseYear, chooseMonth, chooseDay);
            }
        });

        localReceiver = new LocalReceiver();
        // Listens for the two actions of getIntentFilter; the receiver is unregistered in
        // onDestroyView.
        SystemCall.registerAppReceiver(getActivity(), localReceiver, getIntentFilter());

        return view;
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("getDiagnose");
        intentFilter.addAction("ecgUpdate");
        return intentFilter;
    }

    /**
     * Pairs with the registration in onCreateView so the receiver is not left attached to the
     * activity after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(localReceiver);
    }

    @Override
    public void onResume() {
        // Clearing the id lets getDiagnose broadcasts for the record just viewed reload the lists
        // again once the user is back here.
        skipToHisToryECGId = -1;
        setDayInfo(chooseYear, chooseMonth, chooseDay);
        setMonthInfo(chooseYear, chooseMonth);
        super.onResume();
    }

    /**
     * Returns the number of days in a 1-based month by moving to day 1 and rolling the day back
     * one step.
     */
    public int getDaysByYearMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);
        // roll wraps within the month instead of moving to the previous one, so for month 4 day 1
        // rolls to 30 and 30 is returned.
        calendar.roll(Calendar.DATE, -1);
        int maxDate = calendar.get(Calendar.DATE);
        return maxDate;
    }

    /**
     * Builds one calendar mark per day that has finished records, running one query per day of the
     * month.
     */
    public void setMonthInfo(int year, int month) {
        list.clear();

        int maxDay = getDaysByYearMonth(year, month);
        for (int day = 1; day <= maxDay; day++) {
            boolean hasUnRead = false;
            Cursor cursor = getDayCursor(year, month, day);
            while (cursor.moveToNext()) {
                String hasNoRead = cursor.getString(cursor.getColumnIndex("hasNoRead"));
                // One unread record is enough; the scan stops there, while getCount below still
                // reports all rows of the day.
                if (hasNoRead.equals("Y")) {
                    hasUnRead = true;
                    break;
                }
            }
            // An unread record gives the day the new-diagnosis label; otherwise a day with rows
            // shows its row count, e.g. 3 rows give "3条数据", and a day with no rows gets no mark.
            if (hasUnRead) {
                list.add(new CalendarInfo(year, month, day, "新的诊断"));
            } else if (cursor.getCount() != 0) {
                list.add(new CalendarInfo(year, month, day, cursor.getCount() + "条数据"));
            }
            cursor.close();
        }
        // The marks reach the calendar through message 11 on publishHandler.
        publishHandler.sendEmptyMessage(11);
    }

    public void setDayInfo(int year, int month, int day) {
        // A new list replaces the old one, so the adapter's mData keeps the previous rows until
        // message 1 swaps it in.
        listEcg = new ArrayList<Map<String, String>>();
        Cursor cursor = getDayCursor(year, month, day);
        while (cursor.moveToNext()) {
            Map<String, String> mData = new HashMap<String, String>();
            mData.put("diagnoseNum", cursor.getString(cursor.getColumnIndex("diagnoseNum")));
            mData.put("hasNoRead", cursor.getString(cursor.getColumnIndex("hasNoRead")));
            mData.put("dbIndex", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            mData.put("ecgNetID", String.valueOf(cursor.getInt(cursor.getColumnIndex("data_id"))));
            // start_time is kept as decimal text; message 1 sorts on this text.
            mData.put("startTime", String.valueOf(cursor.getLong(cursor.getColumnIndex("start_time"))));
            listEcg.add(mData);
        }
        cursor.close();
        publishHandler.sendEmptyMessage(1);
    }

    /**
     * Returns the finished records of one day for the current user's phone; the caller must close
     * the cursor.
     */
    public Cursor getDayCursor(int year, int month, int day) {
        // Builds a zero-padded date key: year y, month 3, day 7 becomes "y-03-07", the form the
        // date column is queried with.
        String date = String.valueOf(year) + "-";
        date += String.format("%02d", month) + "-";
        date += String.format("%02d", day);

        // end_time is not null limits the result to records that have been closed.
        Cursor cursor = xdshDB.rawQuery("select * from ecgMainTable where " +
                "date = ? and phone = ? and end_time is not null", new String[]{date, UserInfo.getInstance().getPhone()});

        return cursor;
    }

    /**
     * Offers the user names from preData as a single-choice dialog, then opens the record or
     * uploads the chosen owner.
     */
    public void showUserNameDialog(int dataUid, int position, int oldSelect) {

        final LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // The map is filled in place; its key order, kept by LinkedHashMap, is the order of the
        // names in the dialog.
        boolean flag = preData.getUserInformation(map);
        String[] names;
        if ( flag ) {
            names = new String[map.size()];
            int xx = 0;
            Iterator iterator = map.keySet().iterator();
            while ( iterator.hasNext() ) {
                names[xx] = (String)iterator.next();
                ++xx;
            }

            new SingleChoiceDialog(names, oldSelect, getContext(), new SingleChoiceDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm, String name, int which) {
                    if ( confirm ) {
                        // With dataUid equal to -10000 a confirm does nothing and the dialog stays
                        // open; only cancel closes it then.
                        if ( dataUid != -10000 ) {

                            String netId = map.get(name);
                            // A chosen net id of "-10000" skips the upload and opens the record
                            // straight away with the dialog's index.
                            if ( netId.equals("-10000") ) {
                                clickItemAction(which);
                            }
                            else {
                                // On success the presenter answers through onUploadSuccess, which
                                // opens the record; on failure onUploadFail shows a toast.
                                preData.uploadUserIndormation(dataUid, name, netId, which);
                            }
                            dialog.dismiss();
                        }
                    }
                    else {
                        dialog.dismiss();
                    }
                }
            }).show();
        }
        else {
            // preData found no users, so no dialog is shown and a toast reports that there is no
            // user information.
            Toast.makeText(app, "没有用户信息！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the record at a list position, marking it read first and removing it when its data
     * file is gone.
     */
    private void clickItemAction(int position) {

        Map<String, String> map = listEcg.get(position);

        // Reading an unread record clears its flag in ecgMainTable and marks its diagnosis read by
        // ecgNetID, so the next reload drops the red row and the new-diagnosis mark.
        if ( mData.get(position).get("hasNoRead").equals("Y") ) {
            xdshDB.execSQL("update ecgMainTable set hasNoRead = ? where _id = ?", new String[]{"N", map.get("dbIndex")});
            xdshDB.execSQL("update diagnose set isRead = ? where ecgNetId = ?", new String[]{"Y", map.get("ecgNetID")});
        }

        // Columns are read by index in the order of this select: address, data_type, then
        // device_type.
        Cursor cursorDevice = xdshDB.rawQuery("select address,data_type,device_type from ecgMainTable where _id = ?",
                new String[]{map.get("dbIndex")});
        int deviceType = 1;
        String address = "";
        String data_type = "";
        if (cursorDevice.moveToNext()) {
            address = cursorDevice.getString(0);
            data_type = cursorDevice.getString(1);
            deviceType = cursorDevice.getInt(2);
        } else {
            Toast.makeText(app, "数据库出错！", Toast.LENGTH_SHORT).show();
            cursorDevice.close();
            return;
        }

        // data_type "0" opens the offline history screen with only the row id; the address file is
        // not checked in this branch.
        if (data_type.equals("0")) {
            cursorDevice.close();
            Intent intent = new Intent(getActivity(), EcgHistoryOfflineActivity.class);
            intent.putExtra("dbIndex", map.get("dbIndex"));
            startActivity(intent);
            // Remembers the opened record so a getDiagnose broadcast for it is ignored until
            // onResume clears the id.
            skipToHisToryECGId = Long.valueOf(map.get("ecgNetID"));
        } else if (!FileUtils.isFileExist(address)) {
            Toast.makeText(app, "数据已经被删除！", Toast.LENGTH_SHORT).show();
            cursorDevice.close();
            xdshDB.execSQL("delete from ecgMainTable where _id = ?", new String[]{map.get("dbIndex")});
            setMonthInfo(chooseYear, chooseMonth);
            listEcg.clear();
            publishHandler.sendEmptyMessage(1);
            setDayInfo(chooseYear, chooseMonth, chooseDay);
            return;
        } else {
            cursorDevice.close();
            Intent intent = new Intent(getActivity(), EcgHistoryActivity.class);
            intent.putExtra("dbIndex", map.get("dbIndex"));
            intent.putExtra("deviceType", deviceType);
            startActivity(intent);
            skipToHisToryECGId = Long.valueOf(map.get("ecgNetID"));
        }

    }

    /**
     * Called after the owner upload succeeds; oldSelect is used as the list position to open.
     */
    @Override
    public void onUploadSuccess(String netId, int oldSelect) {
        clickItemAction(oldSelect);
    }

    @Override
    public void onUploadFail() {
        Toast.makeText(app, "设置失败！", Toast.LENGTH_SHORT).show();
    }

    /**
     * A repeated login is handed to BackgroundMaintenance.backLoginin.
     */
    @Override
    public void onLoginRepeat() {
        BackgroundMaintenance.backLoginin();
    }

    /**
     * Becoming visible again reloads the day list only; the month marks are left as they are.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setDayInfo(chooseYear, chooseMonth, chooseDay);
        }
    }

    /**
     * Receives the actions registered in getIntentFilter and reloads the lists for the shown date.
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("getTalkMsg")) {
            } else if (action.equals("ecgUpdate")) {
                Log.i(TAG, "before update ecgDataFragment");
                setMonthInfo(chooseYear, chooseMonth);
                setDayInfo(chooseYear, chooseMonth, chooseDay);
                Log.i(TAG, "after update ecgDataFragment");
            } else if (action.equals("getDiagnose")) {
                long ecgNetId = intent.getLongExtra("ecgNetId", -1);
                if (ecgNetId == -1) {
                    return;
                } else if (skipToHisToryECGId == ecgNetId) {
                    return;
                }

                setDayInfo(chooseYear, chooseMonth, chooseDay);
                setMonthInfo(chooseYear, chooseMonth);
            }
        }
    }

    /**
     * Created without a looper argument, so messages run on the looper of the thread that builds
     * the fragment; what 1 rebuilds the list and what 11 pushes calendar marks.
     */
    Handler publishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The fragment may have been detached before the message runs; then there is
                    // no activity to inflate rows with.
                    if (getActivity() == null) return;
                    // Sorts by comparing the startTime text in reverse, so the greater start time
                    // comes first.
                    Collections.sort(listEcg, new Comparator<Map<String, String>>() {
                        @Override
                        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                            return rhs.get("startTime").compareTo(lhs.get("startTime"));
                        }
                    });
                    // From here on the adapter and clickItemAction read the same list object as
                    // listEcg.
                    mData = listEcg;

                    // A new adapter is set on every refresh rather than updating the existing one.
                    MyAdapter adapter = new MyAdapter(getActivity());
                    lvEcg.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    break;
                // The swallowed exception keeps a calendar error from stopping the rest of the
                // message handling.
                case 11:
                    // Marks are pushed for every month, including one with no records.
                    try {
                        circleCalendarView.setCalendarInfos(list);
                        circleCalendarView.setRefresh();
                    } catch (Exception e) {

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the row's views so a recycled row skips the findViewById calls.
     */
    public final class ViewHolder {
        public TextView Mac;
        public TextView StartTime;
        public TextView EndTime;
        public ImageView viewBtn;
        public ImageView img_device;
        public TextView tv_dataowner;
    }

    /**
     * Adapter over mData; each getView queries the database for the row's device, times and owner.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Throws if mData is still null, so the adapter is only created in message 1 after
            // mData is set.
            return mData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row inflates the layout and stores its holder as the tag; a recycled row
            // reuses that holder.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.vlist1, null);
                holder.Mac = (TextView) convertView.findViewById(R.id.ECG_txt1);
                holder.StartTime = (TextView) convertView.findViewById(R.id.ECG_txt2);
                holder.EndTime = (TextView) convertView.findViewById(R.id.ECG_txt3);
                holder.viewBtn = (ImageView) convertView.findViewById(R.id.view_btn);
                holder.img_device = (ImageView) convertView.findViewById(R.id.img_device);
                holder.tv_dataowner = (TextView) convertView.findViewById(R.id.dataowner);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String dbIndex = mData.get(position).get("dbIndex");
            // "DB NULL" is shown when the record has no device name.
            String deviceName = "DB NULL";
            int deviceType = -1;

            int uid = 0;
            Cursor cursor = xdshDB.rawQuery("select * from ecgMainTable where _id = ? ", new String[]{dbIndex});
            // When the row id is not found, the device name, colours, icon and times keep whatever
            // the recycled view showed.
            if (cursor.moveToNext()) {
                String isOfflineData = cursor.getString(cursor.getColumnIndex("data_type"));
                if (isOfflineData.equals("0")) {
                    deviceName = "TH902";
                } else {
                    deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
                }
                // A device name read as null or empty falls back to "DB NULL".
                if (deviceName == null || deviceName.equals("")) deviceName = "DB NULL";

                // Unread rows get a "(新)" suffix and red text; read rows are reset to black, since
                // a recycled view may still be red.
                if (mData.get(position).get("hasNoRead").equals("Y")) {
                    holder.Mac.setText(deviceName + "(新)");
                    holder.Mac.setTextColor(Color.parseColor("#ff4c4c"));
                    holder.StartTime.setTextColor(Color.parseColor("#ff4c4c"));
                    holder.EndTime.setTextColor(Color.parseColor("#ff4c4c"));
                } else {
                    holder.Mac.setText(deviceName);
                    holder.Mac.setTextColor(Color.parseColor("#000000"));
                    holder.StartTime.setTextColor(Color.parseColor("#000000"));
                    holder.EndTime.setTextColor(Color.parseColor("#000000"));
                    UserInfo.getInstance().getName();
                }
                uid = cursor.getInt(cursor.getColumnIndex("data_id"));

                deviceType = cursor.getInt(cursor.getColumnIndex("device_type"));
                // device_type 1 and 2 choose an icon; any other value leaves the recycled view's
                // icon as it was.
                switch (deviceType) {
                    case 1:
                        holder.img_device.setImageResource(R.drawable.watch_icon);
                        break;
                    case 2:
                        holder.img_device.setImageResource(R.drawable.icon_patch);
                        break;
                    default:
                        break;
                }

                // An offline record (data_type "0") always gets the offline icon, overriding the
                // device_type choice.
                if (cursor.getString(cursor.getColumnIndex("data_type")).equals("0")) {
                    holder.img_device.setImageResource(R.drawable.patch_offline);
                }

                // timeLong2Str returns date and time separated by a space; element 1 of the split
                // is the time part shown in the row.
                String[] showDateTime = CommonUtils.timeLong2Str(cursor.getLong(cursor.getColumnIndex("start_time")), ":", ":").split(" ");
                String showTime = showDateTime[1];
                holder.StartTime.setText(showTime);

                showDateTime = CommonUtils.timeLong2Str(cursor.getLong(cursor.getColumnIndex("end_time")), ":", ":").split(" ");
                showTime = showDateTime[1];
                holder.EndTime.setText(showTime);

                // The position is kept in the button's tag so the click listener can read it back.
                holder.viewBtn.setTag(position);
                // The row's button chooses the record's owner; the record opens after the choice.
                final int dataUid = uid;
                holder.viewBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is passed both as the row position and as oldSelect for the
                        // dialog.
                        showUserNameDialog(dataUid, (Integer) v.getTag(), (Integer) v.getTag());
                    }
                });

            }
            cursor.close();

            // Owner lookup by the record's data_id; uid stays 0 when the record row was not found.
            Cursor cursor1 = xdshDB.rawQuery("select name,nameid from userBindData where dataid = ? ", new String[]{uid + ""});
            String uname = "";
            // Clearing the owner first keeps a recycled row from showing the previous record's
            // owner.
            holder.tv_dataowner.setText(uname);
            if (cursor1.getCount() != 0) {
                // When several bindings match, the name of the last row read is the one left
                // shown.
                while (cursor1.moveToNext()) {
                    uname = cursor1.getString(0);
                    holder.tv_dataowner.setText(uname);
                }
            }
            if ( cursor1 != null ) cursor1.close();

            return convertView;
        }

    }
}
