/*
 * Runs a step-by-step watch-hand calibration screen. The single screenState field records which
 * step is showing and decides what each button, the back key, the message handler and onDestroy
 * do. Each step method sets the visibility, text and images of the bound views and then records
 * its own state. Button presses go through onViewClicked, which moves between steps and calls the
 * IPreClickAdjust presenter. Holding the left or right pad starts a background repeater that posts
 * a message every 100 ms to handler, which steps the current hand on the main thread. The
 * IViewClickAdjust methods let code that holds this view update progress, show toasts and enable
 * the yes/no buttons.
 */
package com.cytatro.CommonView.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.CommonPresenter.Activity.IPreClickAdjust;
import com.cytatro.CommonPresenter.Activity.PreClickAdjust;
import com.cytatro.CommonView.CustomView.MutiProgress;
import com.cytatro.CommonView.Interface.IViewClickAdjust;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClockAdjustActivity extends BaseActivity implements IViewClickAdjust {
    TextView txtReminder;
    MutiProgress mutiProgress;
    ImageView backClickAdjust;
    ImageView imageClickAdjustWatch;
    ImageView backgroundLeft;
    ImageView refreshLeft;
    ImageView backgroundRight;
    ImageView refreshRight;
    Button btCliclAdjustRight;
    Button btCliclAdjustMiddle;
    Button btCliclAdjustLeft;
    ImageView ivAdjust;
    Button previousStep;
    Button clickSure;
    /**
     * The presenter is created in onCreate only after the app-status check passes. createTimer is
     * reached by casting it to PreClickAdjust, so it must be that class.
     */
    IPreClickAdjust preClickAdjust;
    /**
     * Set only at the end of each step method. Every other decision in the class reads it, so a
     * new step needs an enum value, a setter method and cases in onViewClicked and handler.
     */
    ScreenState screenState;
    /**
     * Shared by both pads, so at most one repeating task exists at a time. It is null whenever no
     * pad is held.
     */
    private ScheduledExecutorService scheduledExecutor;

    /**
     * The order of steps matters: the window feature is requested before setContentView, and
     * binding happens before confirm12Part, which reads the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the status is -1 the method returns before the layout, binding and presenter exist,
        // and onDestroy checks the same value to skip work on those null fields.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_clock_adjust);
        ButterKnife.bind(this);

        confirm12Part();
        // The presenter receives this activity as its view before confirm12Order is called on it.
        preClickAdjust = new PreClickAdjust(this);
        preClickAdjust.confirm12Order();

        backgroundLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        backgroundLeft.setImageResource(R.drawable.click_adjust_backgrand_gray);
                        // Stops any repeater that is already running, including one left from the
                        // other pad, before a new one replaces the field. Without this, two tasks
                        // could post steps at once.
                        if (scheduledExecutor != null) {
                            scheduledExecutor.shutdownNow();
                        }
                        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                        // The task runs on the executor's thread, so it only posts a Message and
                        // the handler does the work on the main thread. An initial delay of 0 then
                        // 100 ms means holding for 0.5 s sends about six what=1 messages: at 0,
                        // 100, 200, 300, 400 and 500 ms.
                        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            }
                        }, 0, 100, TimeUnit.MILLISECONDS);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        backgroundLeft.setImageResource(R.drawable.click_adjust_backgrand_blue);
                        if (scheduledExecutor != null) {
                            scheduledExecutor.shutdownNow();
                            scheduledExecutor = null;
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes the whole gesture, which is what makes the later
                // ACTION_UP or ACTION_CANCEL arrive here and stop the repeater.
                return true;
            }
        });

        // This listener mirrors the left pad but posts what=2, which steps the hand forward
        // instead of back.
        backgroundRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        backgroundRight.setImageResource(R.drawable.click_adjust_backgrand_gray);
                        if (scheduledExecutor != null) {
                            scheduledExecutor.shutdownNow();
                        }
                        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = 2;
                                handler.sendMessage(message);
                            }
                        }, 0, 100, TimeUnit.MILLISECONDS);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        backgroundRight.setImageResource(R.drawable.click_adjust_backgrand_blue);
                        if (scheduledExecutor != null) {
                            scheduledExecutor.shutdownNow();
                            scheduledExecutor = null;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The first screen shows only the yes/no pair. "Yes" skips straight to adjustCompleted, and
     * "no" starts the automatic adjustment, as decided in onViewClicked.
     */
    public void confirm12Part() {
        txtReminder.setText("请确认时分秒是否归到12点处");
        imageClickAdjustWatch.setImageResource(R.drawable.watch_clear);

        mutiProgress.setVisibility(View.INVISIBLE);

        backgroundLeft.setVisibility(View.INVISIBLE);
        backgroundRight.setVisibility(View.INVISIBLE);
        refreshLeft.setVisibility(View.INVISIBLE);
        refreshRight.setVisibility(View.INVISIBLE);

        btCliclAdjustLeft.setVisibility(View.VISIBLE);
        btCliclAdjustLeft.setText("是");

        btCliclAdjustRight.setVisibility(View.VISIBLE);
        btCliclAdjustRight.setText("否");

        btCliclAdjustMiddle.setVisibility(View.INVISIBLE);

        previousStep.setVisibility(View.INVISIBLE);
        ivAdjust.setVisibility(View.INVISIBLE);

        screenState = ScreenState.confirm12Part;
    }

    /**
     * The yes/no buttons stay visible but are made gray and unclickable, and this state makes the
     * back button and back key refuse to exit while the watch is moving its hands.
     */
    public void watchAdjustStart() {
        txtReminder.setText("请稍等，手表正在调整指针...");
        imageClickAdjustWatch.setImageResource(R.drawable.watch_clear);

        mutiProgress.setVisibility(View.VISIBLE);
        mutiProgress.setProgress(0, 1);

        backgroundLeft.setVisibility(View.INVISIBLE);
        backgroundRight.setVisibility(View.INVISIBLE);
        refreshLeft.setVisibility(View.INVISIBLE);
        refreshRight.setVisibility(View.INVISIBLE);

        btCliclAdjustLeft.setVisibility(View.VISIBLE);
        btCliclAdjustLeft.setClickable(false);
        btCliclAdjustLeft.setBackgroundResource(R.drawable.bt_corner_gray);
        btCliclAdjustLeft.setText("是");

        btCliclAdjustRight.setVisibility(View.VISIBLE);
        btCliclAdjustRight.setClickable(false);
        btCliclAdjustRight.setBackgroundResource(R.drawable.bt_corner_gray);
        btCliclAdjustRight.setText("否");

        btCliclAdjustMiddle.setVisibility(View.INVISIBLE);

        previousStep.setVisibility(View.INVISIBLE);
        ivAdjust.setVisibility(View.INVISIBLE);

        screenState = ScreenState.watchAdjustStart;
    }

    /**
     * Forwards the values unchanged to the progress view, with no range check here.
     */
    @Override
    public void setProgress(int current, int sum) {
        mutiProgress.setProgress(current, sum);
    }

    /**
     * Re-enables the yes/no pair with the blue background. "Yes" then finishes, and "no" moves on
     * to manual hour adjustment.
     */
    @Override
    public void watchAdjustEnd() {
        txtReminder.setText("调整完成，请确认时分秒是否归到12点处");
        imageClickAdjustWatch.setImageResource(R.drawable.watch_clear);

        mutiProgress.setVisibility(View.VISIBLE);
        mutiProgress.setProgress(4, 1);

        backgroundLeft.setVisibility(View.INVISIBLE);
        backgroundRight.setVisibility(View.INVISIBLE);
        refreshLeft.setVisibility(View.INVISIBLE);
        refreshRight.setVisibility(View.INVISIBLE);

        btCliclAdjustLeft.setVisibility(View.VISIBLE);
        btCliclAdjustLeft.setClickable(true);
        btCliclAdjustLeft.setBackgroundResource(R.drawable.bt_corners_blue);
        btCliclAdjustLeft.setText("是");

        btCliclAdjustRight.setVisibility(View.VISIBLE);
        btCliclAdjustRight.setClickable(true);
        btCliclAdjustRight.setBackgroundResource(R.drawable.bt_corners_blue);
        btCliclAdjustRight.setText("否");

        btCliclAdjustMiddle.setVisibility(View.INVISIBLE);

        previousStep.setVisibility(View.INVISIBLE);
        ivAdjust.setVisibility(View.INVISIBLE);

        screenState = ScreenState.watchAdjustEnd;
    }

    /**
     * The manual steps run in the order adjustHour, adjustMinute, adjustSecond, adjustCompleted.
     * The next and previous buttons walk this order one step at a time.
     */
    enum ScreenState {
        confirm12Part, watchAdjustStart, watchAdjustEnd, adjustHour, adjustMinute, adjustSecond, adjustCompleted
    }

    /**
     * Shows the two hold-to-step pads and the next/previous buttons. Setting adjustHour makes
     * handler route pad messages to preClickAdjust.adjustHour.
     */
    public void adjustHour() {
        ivAdjust.setVisibility(View.VISIBLE);
        ivAdjust.setImageResource(R.drawable.adjust_hour);
        txtReminder.setVisibility(View.INVISIBLE);
        imageClickAdjustWatch.setImageResource(R.drawable.watch_hour);

        mutiProgress.setVisibility(View.INVISIBLE);

        backgroundLeft.setVisibility(View.VISIBLE);
        backgroundRight.setVisibility(View.VISIBLE);
        refreshLeft.setVisibility(View.VISIBLE);
        refreshRight.setVisibility(View.VISIBLE);

        btCliclAdjustLeft.setVisibility(View.INVISIBLE);

        btCliclAdjustRight.setVisibility(View.INVISIBLE);

        btCliclAdjustMiddle.setVisibility(View.VISIBLE);
        previousStep.setVisibility(View.VISIBLE);
        btCliclAdjustMiddle.setText("下一步");

        screenState = ScreenState.adjustHour;
    }

    public void adjustMinute() {
        ivAdjust.setVisibility(View.VISIBLE);
        ivAdjust.setImageResource(R.drawable.adjust_minute);
        txtReminder.setVisibility(View.INVISIBLE);
        imageClickAdjustWatch.setImageResource(R.drawable.watch_minute);

        mutiProgress.setVisibility(View.INVISIBLE);

        backgroundLeft.setVisibility(View.VISIBLE);
        backgroundRight.setVisibility(View.VISIBLE);
        refreshLeft.setVisibility(View.VISIBLE);
        refreshRight.setVisibility(View.VISIBLE);

        btCliclAdjustLeft.setVisibility(View.INVISIBLE);

        btCliclAdjustRight.setVisibility(View.INVISIBLE);

        btCliclAdjustMiddle.setVisibility(View.VISIBLE);
        previousStep.setVisibility(View.VISIBLE);
        btCliclAdjustMiddle.setText("下一步");

        screenState = ScreenState.adjustMinute;
    }

    public void adjustSecond() {
        ivAdjust.setVisibility(View.VISIBLE);
        ivAdjust.setImageResource(R.drawable.adjust_second);
        txtReminder.setVisibility(View.INVISIBLE);
        imageClickAdjustWatch.setImageResource(R.drawable.watch_second);

        mutiProgress.setVisibility(View.INVISIBLE);

        backgroundLeft.setVisibility(View.VISIBLE);
        backgroundRight.setVisibility(View.VISIBLE);

        refreshLeft.setVisibility(View.VISIBLE);
        refreshRight.setVisibility(View.VISIBLE);

        btCliclAdjustLeft.setVisibility(View.INVISIBLE);

        btCliclAdjustRight.setVisibility(View.INVISIBLE);

        btCliclAdjustMiddle.setVisibility(View.VISIBLE);
        previousStep.setVisibility(View.VISIBLE);
        btCliclAdjustMiddle.setText("下一步");

        screenState = ScreenState.adjustSecond;
    }

    /**
     * This method never changes btCliclAdjustMiddle or previousStep, so the caller coming from
     * adjustSecond hides them itself. When it is reached from the yes/no screens, those buttons
     * are already invisible.
     */
    public void adjustCompleted() {
        ivAdjust.setVisibility(View.INVISIBLE);
        txtReminder.setVisibility(View.VISIBLE);
        txtReminder.setText("连接时，手表上的时间会自动与您的手机匹配");
        imageClickAdjustWatch.setImageResource(R.drawable.watch_end);

        mutiProgress.setVisibility(View.INVISIBLE);

        backgroundLeft.setVisibility(View.INVISIBLE);
        backgroundRight.setVisibility(View.INVISIBLE);
        refreshLeft.setVisibility(View.INVISIBLE);
        refreshRight.setVisibility(View.INVISIBLE);

        btCliclAdjustLeft.setVisibility(View.INVISIBLE);

        btCliclAdjustRight.setVisibility(View.INVISIBLE);

        clickSure.setVisibility(View.VISIBLE);

        screenState = ScreenState.adjustCompleted;
    }

    /**
     * super.onDestroy runs first, then the same status check as onCreate guards against a
     * presenter that was never created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("ClickAdjustTest", "onDestroy");
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }

        // adjustEnd is called only if the user went beyond the first screen. Leaving from
        // confirm12Part skips it, but destory below always runs.
        if (screenState != ScreenState.confirm12Part) {
            preClickAdjust.adjustEnd();
        }

        preClickAdjust.destory();

        XdshApplication.getRefWatcher().watch(this);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same gray/unclickable and blue/clickable styles that watchAdjustStart and
     * watchAdjustEnd set directly, so both paths leave the pair looking the same.
     */
    @Override
    public void enableClickAdjust(boolean clickAble) {
        if (clickAble == false) {
            btCliclAdjustLeft.setClickable(false);
            btCliclAdjustLeft.setBackgroundResource(R.drawable.bt_corner_gray);
            btCliclAdjustRight.setClickable(false);
            btCliclAdjustRight.setBackgroundResource(R.drawable.bt_corner_gray);
        } else {
            btCliclAdjustLeft.setClickable(true);
            btCliclAdjustLeft.setBackgroundResource(R.drawable.bt_corners_blue);
            btCliclAdjustRight.setClickable(true);
            btCliclAdjustRight.setBackgroundResource(R.drawable.bt_corners_blue);
        }
    }

    /**
     * The back key is always consumed. It only finishes the activity outside watchAdjustStart, and
     * in that state it shows a toast instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (screenState == ScreenState.watchAdjustStart) {
                Toast.makeText(ClockAdjustActivity.this, "手表正在调针，请稍后再退出！", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches on the view id first and then on screenState, so the same button does different
     * things per step. Ids without a case, such as imageClickAdjustWatch and the two pads, do
     * nothing here.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
        case R.id.backClickAdjust:
            if (screenState == ScreenState.watchAdjustStart) {
                Toast.makeText(ClockAdjustActivity.this, "手表正在调针，请稍后再退出！", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            break;
        // "Yes" is acted on only on the two confirmation screens, and both go to the completed
        // screen. In any other state the press is ignored.
        case R.id.btCliclAdjustLeft:
            switch (screenState) {
            case confirm12Part:
                adjustCompleted();
                break;
            case watchAdjustEnd:
                adjustCompleted();
                break;
            default:
                break;
            }
            break;
        case R.id.btCliclAdjustRight:
            switch (screenState) {
            case confirm12Part:
                // The state is switched first, which greys out the buttons and blocks exit, before
                // the timer is created and the presenter's adjustment starts.
                watchAdjustStart();
                ((PreClickAdjust) preClickAdjust).createTimer();
                preClickAdjust.adjustStart();
                break;
            case watchAdjustEnd:
                adjustHour();
                break;
            default:
                break;
            }
            break;
        case R.id.btCliclAdjustMiddle:
            switch (screenState) {
            case adjustHour:
                adjustMinute();
                break;
            case adjustMinute:
                adjustSecond();
                break;
            // The two extra lines hide the navigation buttons, because adjustCompleted leaves them
            // as they were.
            case adjustSecond:
                adjustCompleted();
                previousStep.setVisibility(View.INVISIBLE);
                btCliclAdjustMiddle.setVisibility(View.INVISIBLE);
                break;
            case adjustCompleted:
                finish();
                break;
            default:
                break;
            }
            break;
        case R.id.click_sure:
            finish();
            break;
        // From adjustHour, or any non-manual state, "previous" does nothing, since there is no
        // earlier manual step.
        case R.id.previous_step:
            switch (screenState) {
            case adjustMinute:
                adjustHour();
                break;
            case adjustSecond:
                adjustMinute();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    // what: 1 = step the current hand back, 2 = step it forward, 3 = calibration failed
    Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that created this activity, so
        // the messages posted from the executor thread are handled where the views live.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each pad message steps only the hand for the current state. For example, what=1 in
            // adjustMinute calls adjustMinute(-1), while a message that arrives after leaving the
            // manual steps falls to default and is dropped.
            if (msg.what == 1) {
                switch (screenState) {
                case adjustHour:
                    preClickAdjust.adjustHour(-1);
                    break;
                case adjustMinute:
                    preClickAdjust.adjustMinute(-1);
                    break;
                case adjustSecond:
                    preClickAdjust.adjustSecond(-1);
                    break;
                default:
                    break;
                }
            } else if (msg.what == 2) {
                switch (screenState) {
                case adjustHour:
                    preClickAdjust.adjustHour(1);
                    break;
                case adjustMinute:
                    preClickAdjust.adjustMinute(1);
                    break;
                case adjustSecond:
                    preClickAdjust.adjustSecond(1);
                    break;
                default:
                    break;
                }
            } else if (msg.what == 3) {
                Toast.makeText(ClockAdjustActivity.this, "手表校准失败，退出！", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * Posting through handler, rather than acting directly, makes the toast and finish run on the
     * handler's thread, so code on another thread can call this method.
     */
    public void sendMessagetoActivity() {
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
    }

}
