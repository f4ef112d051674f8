package com.cytatro.CommonView.Activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.th802.R;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cytatro.Been.RealBean.ChartContent;
import com.cytatro.Been.RealBean.ChartData;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 *
 * 聊天界面
 *
 */
public class TalkActivity extends BaseActivity implements MainActivityAdapter.Callback {

    private ChartData chartData;
    private MainActivityAdapter adapter;
    private PullToRefreshListView ptr;
    private ImageView back;
    private EditText edit;
    private Button send;
    private ListView listView;
    private XdshApplication app;
    private SQLiteDatabase xdshDB;
    private int refreshChartNum = 20;
    IntentFilter filter;
    private TalkBroadcast talkBroadcast;
    Map<Integer, Integer> uploadOnNextMap = new HashMap<>();
    Map<Integer, Integer> uploadOnErrorMap = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppStatusManager.getInstance().getAppStatus()==-1){
            return;
        }
        setContentView(R.layout.activity_talk);
        app = (XdshApplication) getApplication();
        xdshDB = app.getDB();
        chartData = new ChartData();
        chartData.setName(UserInfo.getInstance().getName());
        chartData.setPeerName(UserInfo.getInstance().getDoctorName());

        ArrayList<ChartContent> chartContentTemp = getHistoryMsgLocal(0L, refreshChartNum, UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName());
        chartData.getChartContents().addAll(0, chartContentTemp);


        edit = (EditText) findViewById(R.id.chartEdit);
        send = (Button) findViewById(R.id.sendMsg);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = edit.getText().toString().trim();
                if (text == null) {
                    return;
                }
                if (text.equals("")) {
                    return;
                }
                Long time = System.currentTimeMillis();
                sendClick(text, time);
                edit.setText("");
            }
        });

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edit.getText().toString().trim().equals("")) {
                    send.setBackgroundResource(R.drawable.btn_send);
                } else {
                    send.setBackgroundResource(R.drawable.btn_sendchange);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edit.setHint("");
                    edit.setSelection(edit.getText().toString().trim().length());
                } else {
                    edit.setHint("有问题请输入......");
                }
            }
        });
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        filter = new IntentFilter();
        filter.addAction("getTalkMsg");
        talkBroadcast = new TalkBroadcast();
        ptr = ((PullToRefreshListView) findViewById(R.id.ptr));
        ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Cursor cursor = xdshDB.rawQuery("select localChartNum,allDownload from chartStatus where userName = ? ", new String[]{UserInfo.getInstance().getUserName()});
                if (cursor.moveToNext()) {
                    Long localChartNum = cursor.getLong(0);
                    cursor.getInt(1);
                    cursor.close();
                    if (chartData.getChartContents().size() < localChartNum) {
                        ArrayList<ChartContent> chartContentTemp = getHistoryMsgLocal((long) chartData.getChartContents().size(), refreshChartNum, UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName());
                        if (chartContentTemp.size() > 0) {
                            chartData.getChartContents().addAll(0, chartContentTemp);
                            listView.postDelayed(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         listView.setAdapter(adapter);
                                                         listView.setSelection(chartContentTemp.size() + 1);
                                                         adapter.notifyDataSetChanged();
                                                     }
                                                 },500

                            );
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ptr.onRefreshComplete();
                            }
                        }, 200);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ptr.onRefreshComplete();
                            }
                        }, 200);
                    }
                } else {
                    cursor.close();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ptr.onRefreshComplete();
                        }
                    }, 200);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        listView = ptr.getRefreshableView();
        listView.setDividerHeight(0);
        adapter = new MainActivityAdapter(chartData, this, this);
        listView.setAdapter(adapter);
        listView.setSelection(chartData.getChartContents().size());
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem < oldItem) {
                    InputMethodManager manager = ((InputMethodManager) TalkActivity.this.getSystemService(
                            Context.INPUT_METHOD_SERVICE));
                    manager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                }
                oldItem = firstVisibleItem;
            }
        });
    }

    private ArrayList<ChartContent> getHistoryMsgLocal(Long offset, int count, String sender, String receiver) {
        ArrayList<ChartContent> chartContentArrayList = new ArrayList<>();
        Cursor cursor = xdshDB.rawQuery("select * from chartRecord where userName = ?   order by time desc limit ?,?", new String[]{sender, offset + "", count + ""});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
                    if (msgType == 1) {
                        String content = cursor.getString(cursor.getColumnIndex("content"));
                        Long time = cursor.getLong(cursor.getColumnIndex("time"));
                        boolean isSender;
                        int result = cursor.getInt(cursor.getColumnIndex("isSender"));
                        if (result == 1) {
                            isSender = true;
                        } else {
                            isSender = false;
                        }
                        int uploadStatus = cursor.getInt(cursor.getColumnIndex("uploadStatus"));
                        String doctorNameChange = cursor.getString(cursor.getColumnIndex("peerUserName"));
                        int msgId = cursor.getInt(0);
                        chartContentArrayList.add(0, new ChartContent(content, time, isSender, uploadStatus, msgId, doctorNameChange));
                    }
                }

            }
        cursor.close();
        return chartContentArrayList;
    }
    private int oldItem = 0;

    public void sendClick(String message, Long time) {
        xdshDB.execSQL("insert into chartRecord values(null,?,?,?,?,?,?,?,?,?,?)", new String[]{UserInfo.getInstance().getPhone(), UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName(), "1", "1", null, "1", time.toString(), message, "1"});
        Cursor cursor1 = xdshDB.rawQuery("select last_insert_rowid() from chartRecord", null);
        int msgId;
        if (cursor1.moveToFirst()) {
            msgId = cursor1.getInt(0);
        } else {
            msgId = -1;
        }
        cursor1.close();

        Cursor cursor = xdshDB.rawQuery("select * from chartStatus where userName = ? and peerUserName = ?", new String[]{UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName()});
        if (cursor.getCount() > 0) {
            xdshDB.execSQL("update chartStatus set localChartNum = localChartNum+1  where userName = ? and peerUserName = ?", new String[]{UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName()});
        } else {
            xdshDB.execSQL("insert into chartStatus values(null,?,?,?,?)", new String[]{UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName(), "1", "1"});
        }
        cursor.close();
        ChartContent chartContent = new ChartContent();
        chartContent.setContent(message);
        chartContent.setTime(time);
        chartContent.setUploadStatus(1);
        chartContent.setIsSender(true);
        chartContent.setMsgId(msgId);
        chartData.getChartContents().add(chartContent);
        adapter.notifyDataSetChanged();
        listView.setSelection(chartData.getChartContents().size());
        sendMsg(msgId, message);

    }

    private void sendMsg(final int msgId, String message) {
        Consumer onNextConsumer = new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils resultUtils) throws Exception {
                int key1 = this.hashCode();
                int msgId = uploadOnNextMap.get(key1);
                if (resultUtils.getResult() == 0) {
                    xdshDB.execSQL("update chartRecord set uploadStatus = ? where msgId = ?", new String[]{"2", "" + msgId});
                    ArrayList<ChartContent> chartContents = chartData.getChartContents();
                    for (int i = chartContents.size() - 1; i > -1; i--) {
                        if (chartContents.get(i).getMsgId() == msgId) {
                            chartContents.get(i).setUploadStatus(2);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else if (resultUtils.getResult() == 1) {
                    xdshDB.execSQL("update chartRecord set uploadStatus = ? where msgId = ?", new String[]{"3", msgId + ""});
                } else {
                    xdshDB.execSQL("update chartRecord set uploadStatus = ? where msgId = ?", new String[]{"3", msgId + ""});

                    ArrayList<ChartContent> chartContents = chartData.getChartContents();
                    for (int i = chartContents.size() - 1; i > -1; i--) {
                        if (chartContents.get(i).getMsgId() == msgId) {
                            chartContents.get(i).setUploadStatus(3);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        };
        Consumer onErrorConsumer = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                int key2 = this.hashCode();
                int msgId = uploadOnErrorMap.get(key2);
                xdshDB.execSQL("update chartRecord set uploadStatus = ? where msgId = ?", new String[]{"3", msgId + ""});
                ArrayList<ChartContent> chartContents = chartData.getChartContents();
                for (int i = chartContents.size() - 1; i > -1; i--) {
                    if (chartContents.get(i).getMsgId() == msgId) {
                        chartContents.get(i).setUploadStatus(3);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        };
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<>();
        map.put("sender", UserInfo.getInstance().getUserName());// 病人ID
        map.put("senderName", UserInfo.getInstance().getName());// 病人姓名
        map.put("receiver", UserInfo.getInstance().getDoctorUserName());// 医生ID,
        map.put("receiverName", UserInfo.getInstance().getDoctorName());// 医生名字
        map.put("messageId", msgId + "");// 唯一标识对话一方的消息id
        map.put("content", message);

        String s = gson.toJson(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), s);
        uploadOnNextMap.put(onNextConsumer.hashCode(), msgId);
        uploadOnErrorMap.put(onErrorConsumer.hashCode(), msgId);
        NetworkRequests.getInstance().sendChartMessage(UserInfo.getInstance().getPhone(), UserInfo.getInstance().getToken(), requestBody, onNextConsumer, onErrorConsumer, AndroidSchedulers.mainThread());

    }


    @Override
    public void click(View v) {
        final int tag = (Integer) v.getTag();

        new AlertDialog.Builder(this).setTitle("提示").setMessage("是否重新发送").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChartContent chartContent = chartData.getChartContents().get(tag);
                int msgId = chartContent.getMsgId();
                String message = chartContent.getContent();
                xdshDB.execSQL("delete from chartRecord where msgId = ?", new String[]{msgId + ""});
                xdshDB.execSQL("update chartStatus set localChartNum = localChartNum-1  where userName = ? and peerUserName = ?", new String[]{UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName()});
                chartData.getChartContents().remove(tag);
                Long time = System.currentTimeMillis();
                sendClick(message, time);

            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
        Log.i("InterfaceTest", tag + "");

    }

    public class TalkBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("getTalkMsg")) {
                getNoReadMsg();
            }
        }
    }

    private void getNoReadMsg() {
        Consumer onNextCon = new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils resultUtils) throws Exception {
                if (resultUtils.getResult() == 0) {
                    ArrayList<Map<String, String>> info = (ArrayList<Map<String, String>>) resultUtils.getInfo();
                    if (info.size() <= 0) {
                        return;
                    }
                    for (int i = 0; i < info.size(); i++) {
                        Map<String, String> map = info.get(i);
                        Long time = System.currentTimeMillis();
                        String content = map.get("content");
                        String doctorUserName1 = map.get("sender");
                        String doctorNamechange = map.get("senderName");
                        xdshDB.execSQL("insert into chartRecord values(null,?,?,?,?,?,?,?,?,?,?)", new String[]{UserInfo.getInstance().getPhone(), UserInfo.getInstance().getUserName(), doctorNamechange, "0", "1", null, "2", time.toString(), content, "1"});
                        Cursor cursor1 = xdshDB.rawQuery("select last_insert_rowid() from chartRecord", null);
                        int msgId;
                        if (cursor1.moveToFirst()) {
                            msgId = cursor1.getInt(0);
                        } else {
                            msgId = -1;
                        }
                        cursor1.close();
                        Cursor cursorLocal = xdshDB.rawQuery("select * from chartStatus where userName = ? ", new String[]{UserInfo.getInstance().getUserName()});
                        if (cursorLocal.getCount() > 0) {
                            xdshDB.execSQL("update chartStatus set localChartNum = localChartNum+1 where userName = ? ", new String[]{UserInfo.getInstance().getUserName()});
                        } else {
                            xdshDB.execSQL("insert into chartStatus values(null,?,?,?,?)", new String[]{UserInfo.getInstance().getUserName(), UserInfo.getInstance().getDoctorUserName(), "1", "1"});
                        }
                        cursorLocal.close();

                        ChartContent chartContent = new ChartContent();
                        chartContent.setContent(content);
                        chartContent.setTime(time);
                        chartContent.setUploadStatus(2);
                        chartContent.setIsSender(false);
                        chartContent.setMsgId(msgId);
                        chartContent.setDoctorNamechange(doctorNamechange);
                        chartData.getChartContents().add(chartContent);
                    }
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chartData.getChartContents().size());
                }
            }
        };
        Consumer onErrorCon = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        };
        NetworkRequests.getInstance().getNoReadMsg(UserInfo.getInstance().getPhone(), UserInfo.getInstance().getToken(), UserInfo.getInstance().getDoctorUserName(), UserInfo.getInstance().getUserName(), onNextCon, onErrorCon, AndroidSchedulers.mainThread());
    }


    @Override
    protected void onStart() {
        super.onStart();
        if(AppStatusManager.getInstance().getAppStatus()==-1){
            return;
        }
        SystemCall.registerAppReceiver(this, talkBroadcast, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("info", "======pause==:");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(AppStatusManager.getInstance().getAppStatus()==-1){
            return;
        }
        XdshApplication.getRefWatcher().watch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("info", "======resume==:");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(AppStatusManager.getInstance().getAppStatus()==-1){
            return;
        }
        unregisterReceiver(talkBroadcast);

    }
}
