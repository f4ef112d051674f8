/*
 * Animates a bouncing loading indicator: a shape view falls while a shadow image shrinks, then
 * rises and rotates while the shadow grows back, changing shape at each landing. freeFall and
 * upThrow each build a fresh AnimatorSet whose end listener starts the other phase, so the loop
 * keeps itself going as long as the public enable flag is true. startLoading schedules the first
 * fall after inflation or when the view becomes visible, and stopLoading detaches the listeners
 * and cancels the sets when the view is hidden or leaves its window. The optional loading text and
 * its style come from XML attributes.
 */
package com.cytatro.CommonView.PlugIn;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.th802.R;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

/**
 *      用boolean值enable控制动画结束后的循环回调
 */

public class LoadingView extends FrameLayout {
    /**
     * Duration in milliseconds of each phase, so one full fall and rise takes 1000 ms.
     */
    private static final int ANIMATION_DURATION = 500;
    private String mLoadText;
    //文字样式的资源id
    private int mTextAppearance;

    /**
     * Checked in both end listeners; once false, the loop ends when the phase in progress finishes
     * instead of starting the next one.
     */
    public boolean enable = true;

    private AnimatorSet mAnimatorSet = null;

    private ShapeLoadingView mShapeLoadingView; //画板
    private TextView mLoadTextView; //字体区域
    private ImageView mIndicationIm; //阴影区域

    /**
     * Rebuilt for every phase, so each field holds only the most recent set, which is the one
     * stopLoading and startLoading inspect.
     */
    private AnimatorSet mUpAnimatorSet, mDownAnimatorSet;  //向下，与向上移动
    /**
     * Static, so one value is shared by every LoadingView; each inflation overwrites it with 54dp
     * in pixels for the current display.
     */
    private static float mDistance = 200;  //图形在竖直方向上移动的距离

    /**
     * 通过post/postDelayed延时启动下落动画
     */
    private Runnable mFreeFallRunnable = new Runnable() {
        // Kept as one shared instance so removeCallbacks in startLoading and stopLoading can drop
        // exactly this pending fall.
        @Override
        public void run() {
            freeFall();//自由下落的函数
        }
    };

    /**
     * Strength of the rising and falling interpolators; it is read each time a phase is built, so
     * a change applies from the next phase on.
     */
    public float factor = 1.2f;

    /**
     * This form skips init, so no loading text or text appearance is read from XML.
     */
    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context, attrs);//对view进行初始化
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);//初始化主要是设置字体的形式
    }

    /**
     * Reads the optional text and text-appearance attributes; -1 marks a missing appearance so
     * onFinishInflate can skip applying a style.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);//获取样式信息LoadingView
        mLoadText = a.getString(R.styleable.LoadingView_loadingText);//从样式里取string文本
        mTextAppearance = a.getResourceId(R.styleable.LoadingView_loadingTextAppearance, -1);//取文字样式，没有则为-1
        a.recycle();//回收
    }

    //describe:方法描述：dip转px
    public int dip2px(float dipValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;//获取屏幕密度
        // Adding 0.5 before the int cast rounds to the nearest pixel: 54dp at density 2.75 gives
        // 148.5 + 0.5 = 149.
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflated without a parent, so centred layout params are built here and passed to
        // addView.
        View loadView = LayoutInflater.from(getContext()).inflate(R.layout.load_view, null);
        mDistance = dip2px(54);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;//居中

        mShapeLoadingView = (ShapeLoadingView) loadView.findViewById(R.id.shapeLoadingView);
        mIndicationIm = (ImageView) loadView.findViewById(R.id.indication);
        mLoadTextView = (TextView) loadView.findViewById(R.id.promptTV);
        if (mTextAppearance != -1) {//原切换字体形式的样式
            mLoadTextView.setTextAppearance(getContext(), mTextAppearance);
        }
        // Must come after the findViewById calls, because setLoadingText dereferences
        // mLoadTextView.
        setLoadingText(mLoadText);

        addView(loadView, params);

        // The first fall starts 900 ms after inflation.
        startLoading(900);
    }

    /**
     * 开始加载，
     * 主要用于执行freeFall()
     *
     * @param delayMillis
     */
    private void startLoading(long delayMillis) {
        // A running fall means a loop is already active; returning avoids starting a second chain
        // of phases on the same views.
        if (mDownAnimatorSet != null) {
            if (mDownAnimatorSet.isRunning()) {
                return;
            }
        }

        // Drops any fall still pending, so repeated calls leave only one scheduled start.
        removeCallbacks(mFreeFallRunnable);

        // A delay of zero or less posts the fall to the next pass of the message queue instead.
        if (delayMillis > 0) {
            postDelayed(mFreeFallRunnable, delayMillis);
        } else {
            post(mFreeFallRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {// 当view 从window分离
        super.onDetachedFromWindow();

        stopLoading();
    }

    /**
     * 停止加载，
     * 将两段的动画的所有监听函数终止。
     */
    private void stopLoading() {
        if (mAnimatorSet != null) {
            if (mAnimatorSet.isRunning()) {
                mAnimatorSet.cancel();
            }
            mAnimatorSet = null;
        }

        // Listeners are removed before cancel because cancelling an AnimatorSet also fires
        // onAnimationEnd, which would otherwise start the next phase.
        if (mUpAnimatorSet != null) {
            mUpAnimatorSet.removeAllListeners();
            if (mUpAnimatorSet.isRunning()) {
                mUpAnimatorSet.cancel();
            }

            for (Animator animator : mUpAnimatorSet.getChildAnimations()) {
                animator.removeAllListeners();
            }
        }

        if (mDownAnimatorSet != null) {
            mDownAnimatorSet.removeAllListeners();
            if (mDownAnimatorSet.isRunning()) {
                mDownAnimatorSet.cancel();
            }
            for (Animator animator : mDownAnimatorSet.getChildAnimations()) {
                animator.removeAllListeners();
            }
        }
        removeCallbacks(mFreeFallRunnable);//移除待执行的下落任务
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible restarts the loop after 200 ms; any other value, INVISIBLE included,
        // stops it.
        if (visibility == VISIBLE) {
            startLoading(200);
        } else {
            stopLoading();
        }
    }

    /**
     * 设置加载中的文字
     */
    public void setLoadingText(CharSequence loadingText) {
        // Null or empty text hides the label with GONE so it takes no space; the text is set
        // either way.
        if (TextUtils.isEmpty(loadingText)) {
            mLoadTextView.setVisibility(GONE);
        } else {
            mLoadTextView.setVisibility(VISIBLE);
        }
        mLoadTextView.setText(loadingText);
    }

    /**
     * 图形，开始上升
     */
    public void upThrow() {
        //第一个参数：要执行动画的对象，第二个参数：字符串，表示该对象的那个属性要执行动画
        //第三个参数：可变形参，一组动画值
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mShapeLoadingView, "translationY", mDistance, 0);
        //x_scale属性
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(mIndicationIm, "scaleX", 0.2F, 1F);
        ObjectAnimator rotationAnimator;//rotation——转动
        // Rectangles turn back by 120 degrees, while circles and triangles turn 180 as the shape
        // rises from mDistance to 0.
        switch (mShapeLoadingView.getShape()) {//按当前形状选择旋转角度
            case SHAPE_RECT:
                rotationAnimator = ObjectAnimator.ofFloat(mShapeLoadingView, "rotation", 0, -120);
                break;
            case SHAPE_CIRCLE:
                rotationAnimator = ObjectAnimator.ofFloat(mShapeLoadingView, "rotation", 0, 180);
                break;
            case SHAPE_TRIANGLE:
                rotationAnimator = ObjectAnimator.ofFloat(mShapeLoadingView, "rotation", 0, 180);
                break;
            default:
                rotationAnimator = null;
                break;
        }

        translationAnimator.setDuration(ANIMATION_DURATION);
        rotationAnimator.setDuration(ANIMATION_DURATION);
        // Decelerating curve, so the shape slows toward the top of its rise.
        translationAnimator.setInterpolator(new DecelerateInterpolator(factor));//减速参数
        rotationAnimator.setInterpolator(new DecelerateInterpolator(factor));//同上

        mUpAnimatorSet = new AnimatorSet();//向上动画的初始化
        // The set's duration is also applied to the scale animator, which gets no duration of its
        // own.
        mUpAnimatorSet.setDuration(ANIMATION_DURATION);//动画的时间设置
        mUpAnimatorSet.playTogether(translationAnimator, rotationAnimator, scaleAnimator);//同时播放上面三个动画
        mUpAnimatorSet.addListener(new Animator.AnimatorListener() {//对执行过程的监听
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chains back into freeFall, closing the loop.
                if (enable)
                    freeFall();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mUpAnimatorSet.start();//开始
    }

    /**
     * 下落
     */
    public void freeFall() {
        // Mirror of the rise: the shape drops from 0 to mDistance on an accelerating curve while
        // the shadow shrinks to 0.2 of its width, with no rotation.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mShapeLoadingView, "translationY", 0, mDistance);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(mIndicationIm, "scaleX", 1F, 0.2F);
        translationAnimator.setDuration(ANIMATION_DURATION);
        translationAnimator.setInterpolator(new AccelerateInterpolator(factor));

        mDownAnimatorSet = new AnimatorSet();
        mDownAnimatorSet.setDuration(ANIMATION_DURATION);
        mDownAnimatorSet.playTogether(translationAnimator, scaleAnimator);
        mDownAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (enable) {
                    // Changing shape at the bottom means each rise shows the next shape and takes
                    // its rotation from it.
                    mShapeLoadingView.changeShape();//形状要改变
                    upThrow();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mDownAnimatorSet.start();
    }
}
