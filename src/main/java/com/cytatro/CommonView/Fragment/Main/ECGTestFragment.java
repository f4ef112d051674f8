/*
 * Drives an ECG measurement screen. onCreateView inflates and binds the layout, then sizes a grid
 * from the display width and draws it with a calibration pulse into the background image. It also
 * creates the PreEcgTest presenter and two draw managers that share one EcgSurfaceView. The
 * presenter reports back through the IViewEcgTest methods, and most of them post their view change
 * with runOnUiThread so they can be called from any thread. Incoming ECG samples go to the online
 * or offline manager according to DeviceInfo's current transfer mode, and are discarded while the
 * fragment is not started. Because preEcgTest and the managers are created in onCreateView, that
 * method must run before onStart and the measure calls.
 */
package com.cytatro.CommonView.Fragment.Main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.Enumeration.DataTransMode;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.ECGDrawBeen;
import com.cytatro.Been.RealBean.Point;
import com.cytatro.CommonPresenter.Base.EcgDataDeal.OfflineMeasureProcess;
import com.cytatro.CommonPresenter.Fragment.IPreEcgTest;
import com.cytatro.CommonPresenter.Fragment.PreEcgTest;
import com.cytatro.CommonView.Activity.BLEActivity;
import com.cytatro.CommonView.CustomView.EcgDrawManager;
import com.cytatro.CommonView.CustomView.EcgDrawManagerOffline;
import com.cytatro.CommonView.CustomView.EcgDrawManagerOnline;
import com.cytatro.CommonView.CustomView.EcgSurfaceView;
import com.cytatro.CommonView.PlugIn.customloader.CustomLoader;
import com.cytatro.Share.XdshApplication;

public class ECGTestFragment extends Fragment implements IViewEcgTest {
    ImageView ivHintNotConnect;
    TextView tvRR;
    TextView tvSQ;
    TextView tvCRC;
    TextView tvRSSI;
    TextView tvSN;
    TextView tvHrNum;
    TextView tvVoltage;
    TextView tvMeanAcc;
    TextView tvTitle;
    ImageView ecgBackground;
    EcgSurfaceView ecgChart;
    TextView tvEcgGain;
    ImageView ivBattery;
    TextView openBluetooth;
    CustomLoader loader;
    TextView tvLowEnergy;
    Button btScaleChange;
    TextView tvMeasureTime;
    RelativeLayout rlNoNetwork;

    RelativeLayout rlMeasureTip;
    TextView tvMeasureTip;
    ImageView ivSmile;

    /**
     * Root of the inflated layout, returned from onCreateView.
     */
    View view;

    Activity fatherActivity;
    XdshApplication app;
    IPreEcgTest preEcgTest;
    ECGDrawBeen drawBeen;
    /**
     * Both managers draw into the same ecgChart. The online one serves ONLINE mode, and the
     * offline one is used for OFFLINE samples and for stopping in any non-ONLINE mode.
     */
    EcgDrawManager ecgDrawOnline;
    EcgDrawManager ecgDrawOffline;
    /**
     * True only between onStart and onStop. The addECGDraw methods read it to drop samples while
     * the screen is stopped; the samples are not queued.
     */
    boolean isForeground;

    static String TAG = "ECGTestFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout_* attributes on the XML root are not applied.
        view = inflater.inflate(R.layout.fragment_ecg_test, null);
        // Must come before ActivityViewInitial, which reads the bound fields.
        ButterKnife.bind(this, view);

        app = XdshApplication.getInstance();
        drawBeen = ECGDrawBeen.getInstance();
        // Kept for ActivityViewInitial, which reads the display width through it.
        fatherActivity = getActivity();

        ActivityViewInitial();

        // The presenter receives this fragment as its view. The offline manager below takes the
        // same object cast to OfflineMeasureProcess, so PreEcgTest must implement that interface
        // or the cast throws here.
        preEcgTest = new PreEcgTest(this);
        ecgDrawOnline = new EcgDrawManagerOnline(ecgChart);
        ecgDrawOffline = new EcgDrawManagerOffline(ecgChart,
                this, (OfflineMeasureProcess) preEcgTest);

        // Runs after both managers have been constructed around ecgChart.
        ecgChart.init();
        return view;
    }

    /**
     * 初始化控件状态、背景网格及监听器
     */
    private void ActivityViewInitial() {
        loader.setVisibility(View.INVISIBLE);
        tvMeasureTime.setVisibility(View.INVISIBLE);
        rlNoNetwork.setVisibility(View.GONE);
        rlMeasureTip.setVisibility(View.INVISIBLE);

//===============================绘制背景网格准备=======================================================
        ecgChart.setZOrderOnTop(true);

        // Leaves 4 pixels for a 2-pixel margin on each side: the left margin set below, mirrored
        // by drawBackground on the right. The remaining width is split into 4 / 0.04 = 100
        // columns. For a 1080-pixel display: width 1060, interval (1060-4)/100 = 10.56,
        // heightUseful floor(55*10.56+4) = floor(584.8) = 584.
        int width = fatherActivity.getWindowManager().getDefaultDisplay().getWidth() - 20;
        float interval = (float) ((width - 4.0f) / (4 / 0.04));
        int heightUseful = (int)Math.floor(55 * interval + 4.0f);

        // These values must match the 4 and 55 used just above. drawBackground recomputes the
        // column count from gridTime but spaces columns by the stored interval, so changing one
        // without the other misfits the grid.
        drawBeen.setGridTime(4);
        drawBeen.setGridNumHeight(55);
        drawBeen.setTopMargin(1.5f);
        drawBeen.setLeftMargin(2.0f);
        drawBeen.setWidthUseful(width);
        drawBeen.setInterval(interval);
        drawBeen.setHeightUseful(heightUseful);

        // Scale index 1 gives the initial calibration pulse a height of 10 grid rows.
        drawBackground(1);

        btScaleChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment does not change the scale itself; the click is passed to the
                // presenter.
                preEcgTest.scaleOnClick();
            }
        });

        tvLowEnergy.setVisibility(View.INVISIBLE);
        openBluetooth.setVisibility(View.INVISIBLE);
        ivHintNotConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the BLE screen only in the DISCONNECTED state; taps in any other state do
                // nothing.
                if (DeviceInfo.getInstance().getConnectState() ==
                        DeviceInfo.BLEConnectState.DISCONNECTED){
                    Intent intent = new Intent(getActivity(), BLEActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Resizes the background ImageView to the grid height and renders into a new full-size
     * ARGB_8888 bitmap on every call. A scale change therefore replaces the whole image.
     */
    @Override public void drawBackground(int scaleIndex) {
        ViewGroup.LayoutParams layoutParams = ecgBackground.getLayoutParams();
        layoutParams.height = drawBeen.getHeightUseful();
        ecgBackground.setLayoutParams(layoutParams);

        Bitmap bitmap = Bitmap.createBitmap(drawBeen.getWidthUseful(), drawBeen.getHeightUseful(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2);
        paint.setAlpha(100);

        // Loop bound is gridTime/0.04, which gives 101 vertical lines (i = 0..100) with the stored
        // values. Every fifth line is 2 pixels wide and the rest 1 pixel.
        for (int i = 0; i <= drawBeen.getGridTime() / 0.04; i++) {
            if (i % 5 == 0)
                paint.setStrokeWidth(2);
            else paint.setStrokeWidth(1);
            canvas.drawLine(drawBeen.getLeftMargin() + i * drawBeen.getInterval(),
                    drawBeen.getTopMargin(), drawBeen.getLeftMargin() + i * drawBeen.getInterval(),
                    drawBeen.getTopMargin() + drawBeen.getInterval() * drawBeen.getGridNumHeight(),
                    paint);
        }

        // Draws 56 horizontal lines for 55 rows, ending at widthUseful minus the left margin so
        // both sides get equal margins.
        for (int i = 0; i <= drawBeen.getGridNumHeight(); i++) {
            if (i % 5 == 0)
                paint.setStrokeWidth(2);
            else paint.setStrokeWidth(1);
            canvas.drawLine(drawBeen.getLeftMargin(),
                    drawBeen.getTopMargin() + i * drawBeen.getInterval(),
                    (drawBeen.getWidthUseful()) - drawBeen.getLeftMargin(),
                    drawBeen.getTopMargin() + i * drawBeen.getInterval(), paint);
        }

        //Draw reference signal.
        paint.setStrokeWidth(2);
        paint.setColor(getResources().getColor(R.color.darkblue));
        // Calibration pulse: the baseline sits on row gridNumHeight-5 (row 50). It rises between
        // columns 1 and 4 to row 50 - scaleIndex*10. For example, scaleIndex 1 gives a 10-row step
        // and 2 gives a 20-row step. Values up to 5 keep the top inside the grid.
        Point point1 = new Point(drawBeen.getLeftMargin() + drawBeen.getInterval() * 0,
                drawBeen.getTopMargin() + (drawBeen.getGridNumHeight() - 5) * drawBeen.getInterval());
        Point point2 = new Point(drawBeen.getLeftMargin() + drawBeen.getInterval() * 1,
                drawBeen.getTopMargin() + (drawBeen.getGridNumHeight() - 5) * drawBeen.getInterval());
        Point point3 = new Point(drawBeen.getLeftMargin() + drawBeen.getInterval() * 4,
                drawBeen.getTopMargin() + (drawBeen.getGridNumHeight() - 5) * drawBeen.getInterval());
        Point point4 = new Point(drawBeen.getLeftMargin() + drawBeen.getInterval() * 5,
                drawBeen.getTopMargin() + (drawBeen.getGridNumHeight() - 5) * drawBeen.getInterval());
        Point point5 = new Point(drawBeen.getLeftMargin() + drawBeen.getInterval() * 1,
                drawBeen.getTopMargin() + (drawBeen.getGridNumHeight() - 5 - scaleIndex * 10) * drawBeen.getInterval());
        Point point6 = new Point(drawBeen.getLeftMargin() + drawBeen.getInterval() * 4,
                drawBeen.getTopMargin() + (drawBeen.getGridNumHeight() - 5 - scaleIndex * 10) * drawBeen.getInterval());

        // drawLines takes four floats per segment. The five segments are: flat lead-in, rise, flat
        // top, fall and flat lead-out.
        canvas.drawLines(new float[]{
                point1.getX(), point1.getY(), point2.getX(), point2.getY(),
                point2.getX(), point2.getY(), point5.getX(), point5.getY(),
                point5.getX(), point5.getY(), point6.getX(), point6.getY(),
                point6.getX(), point6.getY(), point3.getX(), point3.getY(),
                point3.getX(), point3.getY(), point4.getX(), point4.getY(),
        }, paint);
        // The bitmap is transparent apart from the semi-transparent lines, so the white background
        // shows between them.
        ecgBackground.setImageBitmap(bitmap);
        ecgBackground.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void showRlNoNetwork(boolean show) {
        // Once detached, getActivity() returns null and the update is dropped rather than posted.
        // Most setters below repeat this guard.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {  //show rlNoNetwork
            @Override
            public void run() {
                if (show) {
                    rlNoNetwork.setVisibility(View.VISIBLE);
                } else {
                    rlNoNetwork.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setTvTitle(final String str) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTitle.setText(str);
            }
        });
    }

    @Override
    public void showOpenBle(boolean visible) {  //open bluetooth view
        // Returns early if the field is null, as after unbind, in addition to the detached check.
        if (openBluetooth == null) {
            return;
        }
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    openBluetooth.setVisibility(View.VISIBLE);
                } else {
                    openBluetooth.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void autoConnectLoad(boolean show) {
        if (loader == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    // The animation starts before the loader is shown; on hide it is cleared as
                    // well as made invisible.
                    loader.startAnimation();
                    loader.setVisibility(View.VISIBLE);
                } else {
                    loader.clearAnimation();
                    loader.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void showBleState(boolean show) {
        // Toggles the hint icon's visibility only; setBleState below swaps its image instead.
        if (ivHintNotConnect == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    ivHintNotConnect.setVisibility(View.VISIBLE);
                } else {
                    ivHintNotConnect.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void setBleState(final boolean isConnected) { //set device connection icon
        if (ivHintNotConnect == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    ivHintNotConnect.setImageResource(R.drawable.state_connected);
                } else {
                    ivHintNotConnect.setImageResource(R.drawable.ble_disconnected);
                }
            }
        });
    }

    @Override
    public void setTextScale(final String str) {  //设置btScaleChange显示文字
        if (btScaleChange == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btScaleChange.setText(str);
            }
        });
    }

    @Override
    public void setTextEcgGain(final String str) {
        if (tvEcgGain == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvEcgGain.setText(str);
            }
        });
    }

    @Override
    public void showTextLowEnergy(final boolean isShow) {
        if (tvLowEnergy == null) {
            return;
        }
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    tvLowEnergy.setVisibility(View.VISIBLE);
                } else {
                    tvLowEnergy.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    @Override
    public void setElectResource(final int resource) {
        if (ivBattery == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivBattery.setImageResource(resource);
            }
        });
    }

    @Override
    public void setTextShowTime(final String textShowTime) {
        if (tvMeasureTime == null) return;
        if (getActivity() == null) return;
        // Logs every time string before posting it.
        Log.i(TAG, textShowTime);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMeasureTime.setText(textShowTime);
            }
        });
    }

    @Override
    public void setShowTimeVisible(boolean visible) {
        if (tvMeasureTime == null) return;
        if (getActivity() == null) return;
        // Copied into a final local for use inside the Runnable.
        final boolean mvisible = visible;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mvisible) {
                    tvMeasureTime.setVisibility(View.VISIBLE);
                } else {
                    tvMeasureTime.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void showDebugView(final boolean show) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    tvVoltage.setVisibility(View.VISIBLE);
                    tvSQ.setVisibility(View.VISIBLE);
                    tvRR.setVisibility(View.VISIBLE);
                    tvRSSI.setVisibility(View.VISIBLE);
                    tvCRC.setVisibility(View.VISIBLE);
                    tvSN.setVisibility(View.VISIBLE);
                    tvMeanAcc.setVisibility(View.VISIBLE);
                } else {
                    tvVoltage.setVisibility(View.INVISIBLE);
                    tvSQ.setVisibility(View.INVISIBLE);
                    tvRR.setVisibility(View.INVISIBLE);
                    tvRSSI.setVisibility(View.INVISIBLE);
                    tvCRC.setVisibility(View.INVISIBLE);
                    tvSN.setVisibility(View.INVISIBLE);
                    tvMeanAcc.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void setTextVoltage(final String str) {
        if (tvVoltage == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvVoltage.setText(str);
            }
        });
    }

    @Override
    public void setTextHR(final String textHR) {
        if (tvHrNum == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvHrNum.setText(textHR);
            }
        });
    }

    @Override
    public void setTextRInterval(final String text) {
        if (tvRR == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvRR.setText(text);
            }
        });
    }

    @Override
    public void setTextSQ(final String text) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSQ.setText(text);
            }
        });
    }

    @Override
    public void setTextCRC(final String textCRC) {
        if (tvCRC == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCRC.setText(textCRC);
            }
        });
    }

    @Override
    public void setTextSNError(final String text) {
        if (tvSN == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSN.setText(text);
            }
        });
    }

    @Override
    public void setTextRssi(final String text) {
        if (tvRSSI == null) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvRSSI.setText(text);
            }
        });
    }

    /**
     * Calls ecgChart.reset() on the caller's thread; nothing is posted.
     */
    @Override
    public void resetECGView(){
        if (ecgChart == null) return;
        ecgChart.reset();
    }

    @Override
    public void addECGDrawOriginal(float ecg){
        // Drops the sample while stopped, before any mode check.
        if(!isForeground) return;
        if (ecgChart == null) return;

        // A mode other than ONLINE or OFFLINE matches no case, so the sample is not drawn.
        switch (DeviceInfo.getInstance().getDataTransMode()) {
            case ONLINE:
                ecgDrawOnline.addEcgToDraw(ecg);
                break;

            case OFFLINE:
                ecgDrawOffline.addEcgToDraw(ecg);
                break;
        }
    }

    @Override
    public void addECGDrawFiltered(float ecg){
        if(!isForeground) return;
        if (ecgChart == null) return;

        switch (DeviceInfo.getInstance().getDataTransMode()) {
            case ONLINE:
                ecgDrawOnline.addEcgToDraw(ecg);
                break;

            case OFFLINE:
                ecgDrawOffline.addEcgToDraw(ecg);
                break;
        }
    }

    @Override public void showRlMeasureTip(final boolean show) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show){
                    rlMeasureTip.setVisibility(View.VISIBLE);
                } else {
                    rlMeasureTip.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override public void setTvMeasureTipText(final String text) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMeasureTip.setText(text);
            }
        });
    }

    /**
     * Sets the image straight from the given drawable resource id.
     */
    @Override public void setResIvSmile(final int resource) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivSmile.setImageResource(resource);
            }
        });
    }

    @Override
    public void startMeasure(){
        // 仅在线模式需要启动网格绘制
        if (DeviceInfo.getInstance().getDataTransMode() == DataTransMode.ONLINE) {
            ecgDrawOnline.startGrid();
        }
    }

    @Override
    public void stopMeasure(){
        // Any mode that is not ONLINE stops the offline manager.
        if (DeviceInfo.getInstance().getDataTransMode() == DataTransMode.ONLINE) {
            ecgDrawOnline.stopGrid();
        } else {
            ecgDrawOffline.stopGrid();
        }
    }

    /**
     * Not posted with runOnUiThread, so it must be called on the UI thread.
     */
    public void showEcgChart(boolean show){
        if (show) ecgChart.setVisibility(View.VISIBLE);
        else ecgChart.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override public void onStart() {
        super.onStart();
        // Set before preEcgTest.onStart so samples delivered while the presenter starts are not
        // dropped.
        isForeground = true;
        preEcgTest.onStart();
        Log.i(TAG, "onStart");
    }

    @Override public void onStop() {
        super.onStop();
        // Only the flag changes; the presenter is not notified here.
        isForeground = false;
        Log.i(TAG, "onStop");
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        // Releases the chart and presenter before super.onDestroy(). Both were set in
        // onCreateView, so onDestroy relies on it having run.
        ecgChart.destroy();
        preEcgTest.destroy();
        if (loader != null){
            loader = null;
        }

        super.onDestroy();
        // Hands the destroyed fragment to the application's RefWatcher so it can be reported if it
        // stays reachable.
        XdshApplication.getRefWatcher().watch(this);
        Log.i(TAG, "onDestroy");
    }
}
