/*
 * Shows step counts under day, week and month tabs. Each tab is a child fragment; all three are
 * added to one container at creation, and switching tabs shows one and hides the other two. A
 * PreStepDeal presenter is given this fragment as its progress view plus the three tab fragments,
 * and it loads the stored step data. When the upload button is pressed, it asks the Bluetooth
 * device for history steps and reports back through showProgress, updateProgress, dismissProgress
 * and setTextAverageStep. The presenter is stopped in onStop and destroyed with the view.
 */
package com.cytatro.CommonView.Fragment.Main;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonPresenter.Activity.PreStepDeal;
import com.cytatro.CommonView.Fragment.StepShow.StepDayFragment;
import com.cytatro.CommonView.Fragment.StepShow.StepMonthFragment;
import com.cytatro.CommonView.Fragment.StepShow.StepWeekFragment;
import com.cytatro.CommonView.Interface.IViewProgress;
import com.cytatro.Share.XdshApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StepInfoFragment extends Fragment implements IViewProgress {



    Date curDate;
    /**
     * Static, so every instance shares the handle set by whichever instance created its view last.
     */
    public static SQLiteDatabase xdshDB;
    XdshApplication app;


    FragmentManager fragmentManager;

    //选择框
    RadioGroup radiogroup;
    RadioButton day_btn;

    /**
     * 日 周 月 日期
     */
    TextView dayNumber;
    TextView dayAverageStep;
    TextView dateText;
    ImageView img_upload;
    /**
     * 日期显示
     */
    TextView range;


    // 用于展示不同Tab界面的Fragment
    StepDayFragment stepDayFragment;
    StepWeekFragment stepWeekFragment;
    StepMonthFragment stepMonthFragment;
    PreStepDeal preStepDeal;

    AlertDialog.Builder builder;
    AlertDialog progressDialog;
    View viewProgress;
    ProgressBar progressBar;
    TextView progressText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        app = (XdshApplication) getActivity().getApplication();
        xdshDB = app.getDB();
        curDate = new Date(System.currentTimeMillis());
        // Header date, formatted once when the view is created.
        String date = new SimpleDateFormat("yyyy年MM月dd日").format(curDate);

        //初始化
        fragmentManager = getChildFragmentManager();
        // All three tab fragments are added to the same container in one transaction.
        // setTabSelection then commits a second transaction that hides them all and shows the day
        // tab. Commits run later in the order they were made, so the day tab ends up as the only
        // visible one.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        stepDayFragment = new StepDayFragment();
        stepWeekFragment = new StepWeekFragment();
        stepMonthFragment = new StepMonthFragment();
        transaction.add(R.id.FragmentContent, stepDayFragment);
        transaction.add(R.id.FragmentContent, stepWeekFragment);
        transaction.add(R.id.FragmentContent, stepMonthFragment);
        transaction.commit();
        setTabSelection(0);

        // Created after the tab fragments exist, because the presenter is handed them directly.
        preStepDeal = new PreStepDeal(this, stepDayFragment, stepWeekFragment, stepMonthFragment);
        preStepDeal.initStepData();

        View view = inflater.inflate(R.layout.fragment_step, null);
        dayNumber = (TextView) view.findViewById(R.id.stepTextUp);
        dayAverageStep = (TextView) view.findViewById(R.id.stepTextDown);
        day_btn = (RadioButton) view.findViewById(R.id.day);
        // The day button is checked before the change listener is attached below, so this does not
        // trigger setTabSelection a second time.
        day_btn.setChecked(true);
        radiogroup = (RadioGroup) view.findViewById(R.id.segment_text);
        dateText = (TextView) view.findViewById(R.id.date);
        dateText.setText(date);
        range = (TextView) view.findViewById(R.id.range);
        img_upload = (ImageView) view.findViewById(R.id.img_upload);

        // Maps each radio id to a tab index. Any other id is ignored.
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.day:
                        setTabSelection(0);
                        break;
                    case R.id.week:
                        setTabSelection(1);
                        break;
                    case R.id.month:
                        setTabSelection(2);
                        break;

                    default:
                        break;
                }
            }
        });
        img_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Upload is refused with a toast unless the Bluetooth link is connected and the
                // port is free. Otherwise the presenter requests history steps, and the week and
                // month tabs are told to send their information.
                if (DeviceInfo.getInstance().getConnectState() != DeviceInfo.BLEConnectState.CONNECTED) {
                    Toast.makeText(getActivity(), "蓝牙未连接！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (DeviceInfo.getInstance().getPortUsedMode() != DeviceInfo.PortUsedMode.FREE) {
                    Toast.makeText(getActivity(), "蓝牙端口被占用！", Toast.LENGTH_SHORT).show();
                    return;
                }
                preStepDeal.requestHistoryStep();

                stepWeekFragment.sendXInformation();
                stepMonthFragment.sendXInformation();

                //动画
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.tip22);
                if (animation != null) {
                    animation.setInterpolator(new LinearInterpolator());
                    img_upload.startAnimation(animation);
                }
            }
        });

        // The dialog is created once and reused. Its content view is attached in showProgress.
        builder = new AlertDialog.Builder(getActivity());
        progressDialog = builder.create();
        viewProgress = getActivity().getLayoutInflater().inflate(R.layout.layout_progressbar, null);
        progressBar = (ProgressBar) viewProgress.findViewById(R.id.progressBar);
        progressText = (TextView) viewProgress.findViewById(R.id.progressText);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the icon animation and the presenter before the base onStop runs.
        img_upload.clearAnimation();
        preStepDeal.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is destroyed and dropped along with the view. onCreateView builds a new
        // one when the view is recreated.
        preStepDeal.destroy();
        preStepDeal = null;
        Log.i("20160926", "UserPart3Activity onDestroyView");
    }

    @Override
    public void showProgress() {
        // Resets the bar and label to 0 so a second upload does not start from the previous value.
        if (viewProgress != null) {
            progressBar.setProgress(0);
            progressText.setText("0%已经上传");
            progressDialog.setView(viewProgress);
            progressDialog.show();
        }
    }

    @Override
    public void updateProgress(int progress) {
        // Bar and label show the same percent; for example, 45 shows "45%已经上传".
        progressBar.setProgress(progress);
        progressText.setText(progress + "%已经上传");
    }

    @Override
    public void dismissProgress(boolean isNoHistorypStepNumber) {
        // Dismissing only when the dialog is showing makes this call harmless if it was never
        // shown. The flag adds a toast saying there is no step data for today.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isNoHistorypStepNumber) {
            Toast.makeText(getActivity(), "今日无计步数据", Toast.LENGTH_SHORT).show();
        }
        img_upload.clearAnimation();
    }

    @Override
    public void setTextAverageStep(String text) {
        dayAverageStep.setText(text);
    }


    /**
     * 根据传入的index参数来设置选中的tab页。
     *
     * @param index 每个tab页对应的下标。0表示day_btn，1表示WeekFragment，2表示MonthFragment。
     */
    private void setTabSelection(int index) {
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        // Any index other than 0, 1 or 2 shows nothing, so all three tabs stay hidden.
        switch (index) {
            case 0:
                // 显示StepDayFragment
                transaction.show(stepDayFragment);
                break;
            case 1:
                // 显示StepWeekFragment
                transaction.show(stepWeekFragment);
                break;
            case 2:
                // 显示stepMonthFragment
                transaction.show(stepMonthFragment);
                break;
        }
        transaction.commit();
    }

    /**
     * 将所有fragment全部隐藏掉
     *
     * @param transaction
     */
    private void hideFragments(FragmentTransaction transaction) {
        // The null checks let this run before the tab fragments exist. In this file, they are
        // always created before the first call.
        if (stepDayFragment != null) {
            transaction.hide(stepDayFragment);
        }
        if (stepWeekFragment != null) {
            transaction.hide(stepWeekFragment);
        }
        if (stepMonthFragment != null) {
            transaction.hide(stepMonthFragment);
        }
    }
}
