/*
 * Shows one stored ECG record offline: it draws a red millimetre grid with a calibration pulse
 * into a bitmap, then loads the record's device type, times and network id, plus its diagnoses,
 * from the local SQLite database. Layout numbers come from initParam, which must run before
 * DrawEcgBack because the bitmap size and grid spacing depend on them. The database reads run on
 * an IO thread and fill shared fields. Only the completion callback, on the main thread, writes
 * those fields to the time labels and adds the diagnoses to the adapter. onClickDiagnoseWeb opens
 * AutoDiagnoseActivity with a given url, or shows a toast when it is null.
 */
package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DiagnoseShowData;
import com.cytatro.CommonView.Adapter.DiagnoseAdapter;
import com.cytatro.CommonView.Interface.IViewEcgHistoryOffline;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线历史心电界面
 */
public class EcgHistoryOfflineActivity extends BaseActivity implements IViewEcgHistoryOffline {
    static String TAG = EcgHistoryOfflineActivity.class.getName();
    /**
     * Pixel size of the grid bitmap, set in initParam and read by DrawEcgBack.
     */
    int heightUseful, widthUseful;
    int screenWidth;
    int gridTime, gridNumHeight;
    int width;
    float x_steps, y_base;
    /**
     * interval is the pixel side of one small grid square; the margins offset the grid from the
     * bitmap edge.
     */
    float interval, leftMargin, topMargin;
    int start, sf;
    SurfaceHolder holder;

    @Bind(R.id.ECGDataBack)
    ImageView ivTurnBack;
    @Bind(R.id.tvEcgDate)
    TextView tvChooseTime;
    @Bind(R.id.ivEcgBack)
    ImageView imgECGBack;

    @Bind(R.id.tvStartTime)
    TextView tvStartTime;
    @Bind(R.id.tvEndTime)
    TextView tvEndTime;
    @Bind(R.id.ivECGWave)
    SurfaceView imgECG;

    @Bind(R.id.seekBarECGHis)
    SeekBar seekECG;

    @Bind(R.id.diagnoseInfo)
    ListView diagnoseInfo;

    @Bind(R.id.diagnosisTitle)
    TextView diagnosisTitle;

    DiagnoseAdapter diagnoseAdapter;

    private XdshApplication app;
    public SQLiteDatabase xdshDB;              //数据库
    int dbIndex;                       //数据库索引

    String deviceType;
    String date;
    Long startTimeLong;
    Long endTimeLong;
    String startTime;
    String endTime;
    String startClock;                 //起始时钟
    long ecgNetId;

    float progressMain;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app status is -1 the activity returns before any layout or binding; onDestroy
        // checks the same status and skips its watcher call too.
        if (AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_history_offline);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ButterKnife.bind(this);

        // Must run before DrawEcgBack, which sizes its bitmap from the values set here.
        initParam();                //初始化

        app = (XdshApplication) getApplication();                  //获取全局数据
        xdshDB = app.getDB();                                 //获取数据库

        diagnoseAdapter = new DiagnoseAdapter(this, this);
        diagnoseInfo.setAdapter(diagnoseAdapter);

        // Putting the surface on top with a transparent pixel format lets views beneath it show
        // through wherever nothing is drawn on the surface.
        imgECG.setZOrderOnTop(true);
        holder = imgECG.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        DrawEcgBack();

        ivTurnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The row id arrives as a string extra, and a missing or non-numeric value makes
        // Integer.valueOf throw. It must be set before loadEcgDiagnose, whose background work
        // reads it.
        dbIndex = Integer.valueOf(getIntent().getStringExtra("dbIndex"));
        loadEcgDiagnose();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reads the main-table row whose _id is dbIndex on an IO thread, then every diagnose row with
     * that row's data_id as ecgNetId. Results go into fields and a local list and are shown only
     * in the completion callback on the main thread.
     */
    private void loadEcgDiagnose() {
        final List<DiagnoseShowData> loadedDiagnoses = new ArrayList<>();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                Cursor cursor1 = xdshDB.rawQuery("select * from ecgMainTable where _id = ? ", new String[]{"" + dbIndex});
                try {
                // The moveToNext result is not checked. With no matching row the column reads
                // throw, the error reaches the empty error consumer, and the labels and list stay
                // unchanged.
                cursor1.moveToNext();
                deviceType = cursor1.getString(cursor1.getColumnIndex("device_type"));
                date = cursor1.getString(cursor1.getColumnIndex("date"));
                startTimeLong = cursor1.getLong(cursor1.getColumnIndex("start_time"));
                startTime = CommonUtils.timeLong2Str(startTimeLong, "/", ":");
                // Takes the text after the first space of the formatted start time; this split and
                // the later ones need that space to be present.
                startClock = startTime.split(" ")[1];                       //起始时钟
                endTimeLong = cursor1.getLong(cursor1.getColumnIndex("end_time"));
                endTime = CommonUtils.timeLong2Str(endTimeLong, "/", ":");
                ecgNetId = cursor1.getLong(cursor1.getColumnIndex("data_id"));
                } finally {
                    cursor1.close();
                }

                diagnoseAdapter.setDeviceType(deviceType);
                diagnoseAdapter.setEcgNetId(ecgNetId);

                cursor1 = xdshDB.rawQuery("select * from diagnose where ecgNetId = ?", new String[]{"" + ecgNetId});
                while (cursor1.moveToNext()) {
                    String receiveTime = CommonUtils.timeLong2Str(cursor1.getLong(cursor1.getColumnIndex("receiverTime")), "-", ":");
                    String sender = cursor1.getString(cursor1.getColumnIndex("sender"));
                    String text = cursor1.getString(cursor1.getColumnIndex("content"));
                    // Each content string is emitted, with null as empty, but the next consumer
                    // ignores it; the stored row keeps the raw text, which may be null.
                    emitter.onNext(text == null ? "" : text);
                    int ctrlType = cursor1.getInt(cursor1.getColumnIndex("ctrlType"));
                    // Rows collect in a local list, not the adapter, so the adapter's list changes
                    // only on the main thread.
                    loadedDiagnoses.add(new DiagnoseShowData(receiveTime, sender, text, ctrlType));
                }
                cursor1.close();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                            }
                        },

                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        },
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                // Runs only if every read succeeded. The start time appears whole
                                // here and split at its space onto two lines in tvStartTime.
                                tvChooseTime.setText(startTime);
                                tvStartTime.setText(startTime.split(" ")[0] + "\n" + startTime.split(" ")[1]);
                                tvEndTime.setText(endTime.split(" ")[0] + "\n" + endTime.split(" ")[1]);
                                diagnoseAdapter.getDiagnoseList().addAll(loadedDiagnoses);
                                diagnoseAdapter.notifyDataSetChanged();
                            }
                        }
                );
    }

    private void initParam() {
        gridTime = 4;
        gridNumHeight = 55;
        topMargin = 1.5f;
        leftMargin = 2;
        sf = 128;
        start = 0;        //第一个序号
        progressMain = 0;    //进度条位置
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        widthUseful = screenWidth - 20;  //实际绘制范围
        // Example with a 1080-pixel-wide screen: widthUseful is 1060, and 4 / 0.04 gives 100 small
        // squares across, so interval = (1060 - 4) / 100 = 10.56 pixels.
        interval = (float) ((widthUseful - leftMargin * 2) / (gridTime / 0.04));        //最小格点1mm，或0.04s
        // Same example: floor(10.56 * 55 + 4) = floor(584.8) = 584 pixels of height.
        heightUseful = (int) Math.floor(interval * gridNumHeight + leftMargin * 2);
        width = sf * gridTime;
        // width is 128 * 4 = 512, so in the example x_steps = 1056 / 512 = 2.0625.
        x_steps = (widthUseful - leftMargin * 2) / width;
        // (55 + 5) / 2 is integer division giving 30, so in the example y_base = 30 * 10.56 + 1.5
        // = 318.3.
        y_base = (gridNumHeight + 5) / 2 * interval + topMargin;
    }

    @Override
    public void onLoadDiagnoseFail() {

    }

    @Override
    public void onLoadDiagnoseSuccess(List<DiagnoseShowData> ecgDiagnoses) {

    }

    @Override
    public void onInitTimeParam(long startTime, long endTime) {

    }

    @Override
    public void setDeviceType(String deviceType) {

    }

    @Override
    public void setEcgNetId(long ecgNetId) {

    }

    @Override
    public void onClickDiagnoseWeb(String url) {
        // A null url shows a toast through the application context; any other value, even an empty
        // one, is passed on as the url extra.
        if (url == null)
            Toast.makeText(app, "访问地址无效!", Toast.LENGTH_SHORT).show();
        else {
            Intent intentWeb = new Intent(EcgHistoryOfflineActivity.this, AutoDiagnoseActivity.class);
            intentWeb.putExtra("url", url);
            startActivity(intentWeb);
        }
    }

    /**
     * Paints the grid into a new bitmap and shows it on imgECGBack over a white background. It
     * reads widthUseful, heightUseful, interval and the margins, so initParam must already have
     * run.
     */
    private void DrawEcgBack() {
        Bitmap tmpBitmap = Bitmap.createBitmap(widthUseful, heightUseful, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);

        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setStrokeWidth(2);

        // With gridTime 4 the bound is the double 100.0, so i runs from 0 to 100 and draws 101
        // lines. Every fifth line is thicker, marking the larger squares.
        for (int i = 0; i <= gridTime / 0.04; i++) {    //划竖线，按毫秒
            if (i % 5 == 0) {
                p.setStrokeWidth(2);
            } else {
                p.setStrokeWidth(1);
            }
            canvas.drawLine(leftMargin + i * interval, topMargin, leftMargin + i * interval, topMargin + interval * gridNumHeight, p);
        }
        // gridNumHeight 55 gives 56 horizontal lines spanning 55 squares, with the same thicker
        // line every fifth square.
        for (int i = 0; i <= gridNumHeight; i++) {        //划横线，按毫伏
            if (i % 5 == 0) {
                p.setStrokeWidth(2);
            } else {
                p.setStrokeWidth(1);
            }
            canvas.drawLine(leftMargin, topMargin + i * interval, widthUseful - leftMargin, topMargin + i * interval, p);
        }

        //定标方波
        p.setColor(getResources().getColor(R.color.darkblue));
        p.setStrokeWidth(2);
        // The pulse sits 50 squares down (55 - 5). It runs one square along, rises 10 squares,
        // holds for 3, drops back and ends 5 squares from x0.
        float x0 = leftMargin, y0 = (gridNumHeight - 5) * interval;
        canvas.drawLine(x0, y0, x0 + interval, y0, p);
        canvas.drawLine(x0 + interval, y0, x0 + interval, y0 - 10 * interval, p);
        canvas.drawLine(x0 + interval, y0 - 10 * interval, x0 + 4 * interval, y0 - 10 * interval, p);
        canvas.drawLine(x0 + 4 * interval, y0 - 10 * interval, x0 + 4 * interval, y0, p);
        canvas.drawLine(x0 + 4 * interval, y0, x0 + 5 * interval, y0, p);

        imgECGBack.setImageBitmap(tmpBitmap);
        imgECGBack.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        // After the superclass teardown, the destroyed activity is handed to the application's
        // reference watcher, unless the status check returned early.
        XdshApplication.getRefWatcher().watch(this);
    }
}
