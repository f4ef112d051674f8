/*
 * Shows one stored ECG recording as a scrollable waveform over a drawn grid, alongside its list of
 * diagnosis messages. onCreate binds the views and derives all drawing sizes from the screen
 * width. It then draws the static grid into an ImageView, shows a blocking loading dialog and asks
 * the PreEcgHistory presenter for the time bounds, diagnoses and ECG file through the
 * IViewEcgHistory callbacks. Once the file path arrives it is memory-mapped. From then on
 * nLenTotal, start and the geometry fields are shared by drawEcgStart, the seek bar and the touch
 * handler, which all move the same one-screen window of samples. A broadcast receiver reloads the
 * diagnosis list from SQLite when a matching ecgNetId is announced.
 */
package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DiagnoseShowData;
import com.cytatro.CommonPresenter.Activity.IPreEcgHistory;
import com.cytatro.CommonPresenter.Activity.PreEcgHistory;
import com.cytatro.CommonView.Adapter.DiagnoseAdapter;
import com.cytatro.CommonView.Interface.IViewEcgHistory;
import com.cytatro.CommonView.PlugIn.customloader.CustomLoader;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class EcgHistoryActivity extends BaseActivity implements IViewEcgHistory {
    static String TAG = EcgHistoryActivity.class.getName();
    //Intent
    int dbIndex;
    /**
     * Recording start and end in milliseconds, set by onInitTimeParam. startTimeLong must be set
     * before any scroll, since both time labels add to it.
     */
    Long startTimeLong;
    Long endTimeLong;
    //初始化
    private XdshApplication app;
    SQLiteDatabase xdshDB;
    //依赖注入
    ImageView ivTurnBack;//返回
    TextView tvChooseTime;//当前日期
    ImageView imgECGBack;
    TextView tvStartTime;//当前日期
    TextView tvEndTime;//当前日期
    SurfaceView imgECG;
    SeekBar seekECG;
    ListView diagnoseInfo;

    ImageView share_img;

    TextView showDiagnosisTitle;
    TextView showDiagnosisTitleResult;

    /**
     * Path of the sample file and its read-only memory mapping. out is read two bytes per sample
     * in drawEcgStart, and rf is closed in onDestroy.
     */
    String ecgShowPath;
    RandomAccessFile rf;
    FileChannel fc;
    MappedByteBuffer out;

    //接口
    IPreEcgHistory preEcgHistory;

    //控件
    DiagnoseAdapter diagnoseAdapter;
    SurfaceHolder holder;
    private Dialog mLoadingDialog;
    CustomLoader connectIcon;
    //绘图
    float x_steps, interval, y_base;
    int screenWidth; //屏幕宽度
    float progress_main = 0;
    int gridTime = 4;//设置绘制的时间宽度
    int gridNumHeight = 55;//纵向格子数
    float Top_margin = (float) 1.5;  //上边界留白
    float Left_margin = 2;//左右边界留白
    int sf = 128;    //采样率为128Hz
    /**
     * Number of 16-bit samples in the mapped file, zero until onLoadEcgSuccess maps it. Both
     * scroll handlers do nothing while it is not larger than width.
     */
    int nLenTotal = 0;
    private int old_x = 0;
    float touchx = 0;   //记录有效触摸点的X值
    int widthUseful;    //可用宽度
    int heightUseful;   //可用高度
    /**
     * width is the number of samples shown per screen (sf * gridTime = 512). start is the index of
     * the first sample shown, kept within 0 to nLenTotal - width.
     */
    int width, start = 0;
    /**
     * Counts onResume calls so the first one, which comes before the file is loaded, does not
     * redraw.
     */
    int resumeNum = 0;
    /**
     * Set when the file name contains f.dat. dataTurn then doubles the amplitude for devices other
     * than type 2.
     */
    boolean filterOrnot = false;
    /**
     * Matches only the getDiagnose action, the one DiagnoseReceiver checks for.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("getDiagnose");
        return intentFilter;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app status is -1, setup stops here. onResume and onDestroy make the same check,
        // so they do not touch the receiver or views that were never prepared.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecg_history);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding must come before initControls and drawEcgBack, which use the bound view fields.
        ButterKnife.bind(this);

        app = (XdshApplication) getApplication();
        xdshDB = app.getDB();
        // initParams must run before drawEcgBack because the grid bitmap is sized from widthUseful
        // and heightUseful.
        initParams();
        initControls();

        //诊断信息适配器
        diagnoseAdapter = new DiagnoseAdapter(this, this);
        diagnoseInfo.setAdapter(diagnoseAdapter);

        //注册诊断广播接收
        diagnoseReceiver = new DiagnoseReceiver();
        SystemCall.registerAppReceiver(this, diagnoseReceiver, getIntentFilter());

        //绘制心电背景网格
        drawEcgBack();

        //心电文件正在加载
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.layout_dialoghistory, null);//得到加载view
        connectIcon = (CustomLoader) v.findViewById(R.id.connectIcon);
        connectIcon.startAnimation();
        v.setVisibility(View.VISIBLE);
        // The dialog cannot be cancelled and its key listener swallows Back. It stays up until
        // onLoadEcgSuccess or onLoadEcgFail closes it.
        mLoadingDialog = new Dialog(this, R.style.loading_dialog_style);//创建自定义样式Dialog
        mLoadingDialog.setCancelable(false);//不可以用“返回键”取消
        mLoadingDialog.setContentView(v,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        mLoadingDialog.show();
        mLoadingDialog.setOnKeyListener(
                new Dialog.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;    //不处理返回键
                        }
                        return false;
                    }
                });

        //标题设置
        Intent intent = getIntent();
        // deviceType 1, which is also the default when the extra is absent, shows the result
        // title. Any other value shows the plain diagnosis title.
        int deviceType = intent.getIntExtra("deviceType", 1);
        if (deviceType == 1) {
            showDiagnosisTitle.setVisibility(View.GONE);
            showDiagnosisTitleResult.setVisibility(View.VISIBLE);
        } else {
            showDiagnosisTitle.setVisibility(View.VISIBLE);
            showDiagnosisTitleResult.setVisibility(View.GONE);
        }

        // dbIndex arrives as a string extra. Integer.valueOf throws NumberFormatException if it is
        // absent or not a number.
        dbIndex = Integer.valueOf(intent.getStringExtra("dbIndex"));

        preEcgHistory = new PreEcgHistory(this);
        // dbIndex is set on the presenter before the three load requests.
        preEcgHistory.setDbIndex(dbIndex);
        preEcgHistory.initTimeParam();
        preEcgHistory.loadDiagnose();
        preEcgHistory.loadEcgData();//得到ECG波形文件
    }

    /**
     * Worked example for a 1080 px wide screen: widthUseful = 1060, interval = (1060 - 4) / 100 =
     * 10.56 px per cell, heightUseful = floor(10.56 * 55 + 4) = 584, width = 128 * 4 = 512
     * samples, x_steps = 1056 / 512 ≈ 2.06 px per sample. y_base = 30 * 10.56 + 1.5 = 318.3, since
     * (55 + 5) / 2 is integer division.
     */
    private void initParams() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        widthUseful = screenWidth - 20; //这个20不好说
        /*************************高度参数设置******************************/
        //interval为格子步长,均分可用宽度，减去2倍的Left_margin(左右各留一个)
        //后因为该示例图用0.04(25mm/s),故用0.04
        interval = (float) ((widthUseful - 2 * Left_margin) / (gridTime / 0.04));
        //为了不显示不全，所以对高度均分后求整数
        heightUseful = (int) Math.floor(interval * gridNumHeight + 2 * Left_margin);

        /*************************宽度参数设置*****************************/
        width = sf * gridTime;   //一次画多少个数据段
        x_steps = (widthUseful - 2 * Left_margin) / width;//宽度步长
        y_base = (gridNumHeight + 5) / 2 * interval + Top_margin;
    }

    private void initControls() {
        ivTurnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        share_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Maps progress 0..100 linearly onto start 0..nLenTotal - width. With nLenTotal 12800 and
        // width 512, progress 50 gives start = 50 * 12288 / 100 = 6144.
        seekECG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                progress_main = i;
                if (nLenTotal - width <= 0)
                    return;
                start = (int) (progress_main * (nLenTotal - width) / 100);
                // The label adds start / sf whole seconds (integer division) plus start /
                // nLenTotal * 4000 ms. For start 6144, sf 128 and nLenTotal 12800 that is 48000 +
                // 1920 ms after startTimeLong.
                tvChooseTime.setText(CommonUtils.timeLong2Str(startTimeLong + start / sf * 1000 + (int) ((double) start / (double) nLenTotal * 4000), "/", ":"));
                drawEcgStart(start);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        imgECG.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // The down position is the reference for the first move. Each move then
                        // resets it, so drags are measured step by step.
                        touchx = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (nLenTotal - width <= 0)
                            break;
                        // Each pixel dragged shifts the window by one sample. Moving the finger to
                        // a smaller x gives a positive moved and advances start.
                        float moved = touchx - event.getX();
                        start += (int) moved;
                        if (start <= 0)
                            start = 0;
                        else if (start >= nLenTotal - width)
                            start = nLenTotal - width;
                        tvChooseTime.setText(CommonUtils.timeLong2Str(startTimeLong + start / sf * 1000 + (int) ((double) start / (double) nLenTotal * 4000), "/", ":"));
                        drawEcgStart(start);
                        touchx = event.getX();
                        // The long cast keeps start * 100 from overflowing int on long files.
                        seekECG.setProgress((int) ((long) start * 100 / (nLenTotal - width)));
                        break;
                    }
                }

                // Returning true keeps this view receiving the later events of the gesture.
                return true;
            }
        });

        //后面的线设置透明
        imgECG.setZOrderOnTop(true);

        //用来控制surface
        holder = imgECG.getHolder(); //对surfaceview进行管理

        holder.setFormat(PixelFormat.TRANSPARENT); //transparent透明

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onInitTimeParam(final long startTimeLong, long endTimeLong) {
        this.startTimeLong = startTimeLong;
        this.endTimeLong = endTimeLong;
        final String startTime = CommonUtils.timeLong2Str(startTimeLong, "/", ":");
        final String endTime = CommonUtils.timeLong2Str(endTimeLong, "/", ":");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStartTime.setText(startTime.split(" ")[0] + "\n" + startTime.split(" ")[1]);
                tvEndTime.setText(endTime.split(" ")[0] + "\n" + endTime.split(" ")[1]);
                tvChooseTime.setText(startTime);
            }
        });
    }


    @Override
    public void onLoadDiagnoseSuccess(List<DiagnoseShowData> list) {
        diagnoseAdapter.setDiagnoseList(list);
        diagnoseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadDiagnoseFail() {
    }


    @Override
    public void onLoadEcgSuccess(String ecgShowPath) {
        this.ecgShowPath = ecgShowPath;
        if (ecgShowPath.contains("f.dat"))
            filterOrnot = true;
        else
            filterOrnot = false;
        try {
            rf = new RandomAccessFile(this.ecgShowPath, "r");
            fc = rf.getChannel();
            out = fc.map(FileChannel.MapMode.READ_ONLY, 0, rf.length());
            nLenTotal = (int) rf.length() / 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first draw and the dialog close are posted 200 ms later on a Handler bound to the
        // calling thread's Looper. drawEcgStart itself draws nothing if the surface canvas cannot
        // be locked.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawEcgStart(0);
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    connectIcon.clearAnimation();
                    mLoadingDialog.cancel();
                }
            }
        }, 200);
        Log.i("HistoryTest", this.ecgShowPath);
    }

    @Override
    public void onLoadEcgFail() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    connectIcon.clearAnimation();
                    mLoadingDialog.cancel();
                }
            }
        }, 200);
    }

    @Override
    public void onClickDiagnoseWeb(String url) {
        if (url == null) {
            Toast.makeText(app, "访问地址无效!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(EcgHistoryActivity.this, AutoDiagnoseActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    String deviceType;
    long ecgNetId;

    @Override
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        diagnoseAdapter.setDeviceType(deviceType);
    }

    @Override
    public void setEcgNetId(long ecgNetId) {
        this.ecgNetId = ecgNetId;
        diagnoseAdapter.setEcgNetId(ecgNetId);
    }

    /**
     * Acts only on getDiagnose broadcasts whose ecgNetId extra equals this record's. A broadcast
     * without the extra yields -1 and is ignored.
     */
    public class DiagnoseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("getDiagnose")) {
                long ecgNetId = intent.getLongExtra("ecgNetId", -1);
                if (ecgNetId == -1)
                    return;
                if (ecgNetId != EcgHistoryActivity.this.ecgNetId)
                    return;
                final List<DiagnoseShowData> newList = new ArrayList<DiagnoseShowData>();
                // The query and the two updates run on an io thread. A single emitted item then
                // moves to the main thread, where the list is swapped and the ListView refreshed.
                Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                        Cursor cursor = xdshDB.rawQuery("select * from diagnose where ecgNetId = ?", new String[]{"" + EcgHistoryActivity.this.ecgNetId});
                        // The rows are collected into a separate list here and copied into the
                        // adapter's own list on the main thread below before the notify.
                        newList.clear();
                        while (cursor.moveToNext()) {
                            String receiverTime = CommonUtils.timeLong2Str(cursor.getLong(cursor.getColumnIndex("receiverTime")), "-", ":");

                            String sender = cursor.getString(cursor.getColumnIndex("sender"));
                            String content = cursor.getString(cursor.getColumnIndex("content"));
                            int ctrlType = cursor.getInt(cursor.getColumnIndex("ctrlType"));
                            DiagnoseShowData diagnoseShowData = new DiagnoseShowData(receiverTime, sender, content, ctrlType);
                            newList.add(diagnoseShowData);
                        }
                        cursor.close();
                        // After reading, all diagnoses of this ecgNetId are marked read. The
                        // ecgMainTable row with _id dbIndex gets hasNoRead set to N.
                        xdshDB.execSQL("update diagnose set isRead='Y' where ecgNetId=? ", new String[]{"" + EcgHistoryActivity.this.ecgNetId});
                        xdshDB.execSQL("update ecgMainTable set hasNoRead = ? where _id = ?", new String[]{"N", "" + dbIndex});
                        e.onNext(1);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        List<DiagnoseShowData> adapterList = diagnoseAdapter.getDiagnoseList();
                        adapterList.clear();
                        adapterList.addAll(newList);
                        diagnoseAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    DiagnoseReceiver diagnoseReceiver;

    /**
     * Draws the static grid once into a widthUseful by heightUseful bitmap, so scrolling only has
     * to redraw the waveform surface above it.
     */
    private void drawEcgBack() {

        Bitmap bitmap = Bitmap.createBitmap(widthUseful, heightUseful, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2);

        //纵向线条
        for (int i = 0; i <= gridTime / 0.04; i++) {
            if (i % 5 == 0)
                paint.setStrokeWidth(2);
            else
                paint.setStrokeWidth(1);
            canvas.drawLine(Left_margin + i * interval, Top_margin,
                    Left_margin + i * interval, Top_margin + gridNumHeight * interval, paint);
        }
        //横向线条
        for (int i = 0; i <= gridNumHeight; i++) {
            if (i % 5 == 0)
                paint.setStrokeWidth(2);
            else
                paint.setStrokeWidth(1);
            canvas.drawLine(Left_margin, Top_margin + i * interval,
                    widthUseful - Left_margin, Top_margin + i * interval, paint);
        }
        //最后是画出校正框,先找到框左上角的点
        paint.setColor(getResources().getColor(R.color.darkblue));
        paint.setStrokeWidth(2);
        canvas.drawLine(Left_margin, (gridNumHeight - 5) * interval,
                Left_margin + 1 * interval, (gridNumHeight - 5) * interval, paint);
        canvas.drawLine(Left_margin + 1 * interval, (gridNumHeight - 5) * interval,
                Left_margin + 1 * interval, (gridNumHeight - 15) * interval, paint);
        canvas.drawLine(Left_margin + 1 * interval, (gridNumHeight - 15) * interval,
                Left_margin + 4 * interval, (gridNumHeight - 15) * interval, paint);
        canvas.drawLine(Left_margin + 4 * interval, (gridNumHeight - 15) * interval,
                Left_margin + 4 * interval, (gridNumHeight - 5) * interval, paint);
        canvas.drawLine(Left_margin + 4 * interval, (gridNumHeight - 5) * interval,
                Left_margin + 5 * interval, (gridNumHeight - 5) * interval, paint);

        //先在canvas上绘制图像
        imgECGBack.setImageBitmap(bitmap);
        //再设置背景为白色
        imgECGBack.setBackgroundColor(Color.WHITE);
    }

    /**
     * Turns a raw sample into a pixel offset from y_base: input * 0.143 / 1000, times -10 *
     * interval, negated because screen y grows downward. A sample of 1000 with interval 10.56
     * gives about -15.1 px. Type 2 always doubles the result, while other types double it only for
     * filtered files. deviceType must be set before the first draw.
     */
    private float dataTurn(float input) {
        float data = (float) (input * 0.143 / 1000);
        float returnData;
        if (filterOrnot && !deviceType.equals("2"))
            data *= 2;
        if (deviceType.equals("2"))
            returnData = -10 * interval * data * 2;
        else
            returnData = -10 * interval * data;
        return returnData;
    }

    /**
     * Clears the surface with CLEAR so the grid behind shows through, then joins consecutive
     * samples with lines x_steps apart. Each sample is a big-endian 16-bit value at byte offset 2
     * * index. With width 512 the loop draws 511 segments, or fewer when the file ends first.
     */
    private void drawEcgStart(int start) {//从指定位置@param start
        Canvas canvas_sur = holder.lockCanvas();  //这里由于用的是surfaceview，而父窗口是有背景的，这时画布的背景不是透明的，若想达到透明效果，则须用PorterDuff.Mode.CLEAR的形式来弄
        if (canvas_sur == null)
            return;
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas_sur.drawPaint(paint);    //清除屏幕
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));  //覆盖原上下文


        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        // old_x restarts at 0 so each frame begins at the left margin.
        old_x = 0;
        // Start 0 is kept even when the file is shorter than one screen.
        if (start <= 0)
            start = 0;
        else if (start >= nLenTotal - width)
            start = nLenTotal - width;
        //数据不足一屏时只画到文件末尾
        for (int i = 0; i < width - 1 && i + start + 1 < nLenTotal; i++) {
            short num1 = CommonUtils.bytes2shortBE(out.get(2 * (i + start)), out.get(2 * (i + start) + 1));
            short num2 = CommonUtils.bytes2shortBE(out.get(2 * (i + start + 1)), out.get(2 * (i + start + 1) + 1));
            float trueStartY = dataTurn(num1) + y_base;
            float trueStopY = dataTurn(num2) + y_base;
            canvas_sur.drawLine(old_x * x_steps + Left_margin, trueStartY, (old_x + 1) * x_steps + Left_margin, trueStopY, paint);
            old_x++;
        }
        // Every path past the null check reaches this post, which releases the canvas lock taken
        // at the top.
        holder.unlockCanvasAndPost(canvas_sur);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        resumeNum++;
        if (resumeNum > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawEcgStart(start);
                }
            }, 200);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        unregisterReceiver(diagnoseReceiver);
        if (rf != null) {
            try {
                rf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        XdshApplication.getRefWatcher().watch(this);
        resumeNum = 0;
    }

    Object object = new Object();

}
