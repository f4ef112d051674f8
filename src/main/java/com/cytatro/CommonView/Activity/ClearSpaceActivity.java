/*
 * Runs a storage-clearing screen: a delayed scan, then a tree of ECG nodes with sizes, per-node
 * and choose-all selection, and a delete step with a tick animation. The PreClearSpace presenter
 * is created one second after onCreate and holds the clearing logic. It drives this screen through
 * the IViewClearSpace methods implemented below (node list, sizes, selection icons, confirm state,
 * completion). The view only forwards clicks as node ids to onChoose, onClickExpand and onClear.
 * onDestroy cancels the pending scan start and the tick animation.
 */
package com.cytatro.CommonView.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.EcgNode;
import com.cytatro.CommonPresenter.Activity.IPreClearSpace;
import com.cytatro.CommonPresenter.Activity.PreClearSpace;
import com.cytatro.CommonView.CustomView.HookView;
import com.cytatro.CommonView.Interface.IViewClearSpace;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ClearSpaceActivity extends BaseActivity implements IViewClearSpace {

    @Bind(R.id.ivScanBackground)
    ImageView ivScanBackground;
    @Bind(R.id.ivScanForeground)
    ImageView ivScanForeground;
    @Bind(R.id.body)
    RelativeLayout rlBody;
    @Bind(R.id.lvNode)
    ListView nodeList;
    @Bind(R.id.bottom)
    RelativeLayout rlBottom;
    @Bind(R.id.clearConfirm)
    Button clearConfirm;
    @Bind(R.id.ivChooseAll)
    ImageView ivChooseAll;
    @Bind(R.id.tvChooseAll)
    TextView tvChooseAll;
    @Bind(R.id.occupiedSpaceSize)
    TextView occupiedSpaceSize;
    @Bind(R.id.ivDeleting)
    ImageView ivDeleting;
    @Bind(R.id.tvDeleting)
    TextView tvDeleting;
    @Bind(R.id.hvDeleteDone)
    HookView hvDeleteDone;
    @Bind(R.id.ivBack)
    ImageView ivBack;

    /**
     * Assigned only inside the delayed runnable, so it stays null during the first second after
     * onCreate.
     */
    IPreClearSpace preClearSpace;
    NodeAdapter nodeAdapter;

    /**
     * Holds the tick-animation subscription started in clearOnComplete so onDestroy can stop it.
     */
    Disposable disposable;

    /**
     * Posts the delayed scan start. onDestroy removes its pending callbacks so the scan cannot
     * begin after the screen is gone.
     */
    Handler scanHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the status is -1, setup stops before the layout and bindings exist. onDestroy
        // checks the same value and returns early, so it never touches the handler or views that
        // were never set up.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        setContentView(R.layout.activity_clear_space);
        ButterKnife.bind(this);
        nodeAdapter = new NodeAdapter();
        nodeList.setAdapter(nodeAdapter);
        // Everything but the scan images starts hidden. The confirm button also starts disabled
        // and grey until setClearClickable(true) turns it red.
        nodeList.setVisibility(View.INVISIBLE);
        clearConfirm.setVisibility(View.INVISIBLE);
        clearConfirm.setEnabled(false);
        clearConfirm.setBackgroundResource(R.drawable.style_button_corner_grey);
        ivChooseAll.setVisibility(View.INVISIBLE);
        ivChooseAll.setVisibility(View.INVISIBLE);
        ivChooseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 0 as the id for choose-all, whereas row choose buttons pass their node's
                // own id.
                preClearSpace.onChoose(0);
            }
        });
        tvChooseAll.setVisibility(View.INVISIBLE);
        ivDeleting.setVisibility(View.INVISIBLE);
        tvDeleting.setVisibility(View.INVISIBLE);
        hvDeleteDone.setVisibility(View.INVISIBLE);

        //动画部分
        //动画有总时长、插值器
        final Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.scan_space_anim);
        LinearInterpolator lin = new LinearInterpolator();//设置插值器
        operatingAnim.setInterpolator(lin);
        //延时1s后开始扫描
        scanHandler = new Handler();
        // Starts the scan animation and creates the presenter 1000 ms after onCreate. searchSpace
        // is called only after the presenter exists.
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivScanForeground.startAnimation(operatingAnim);
                preClearSpace = new PreClearSpace(ClearSpaceActivity.this);
                preClearSpace.searchSpace();
            }
        }, 1000);


        clearConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming hides the list and selection controls and switches to the blue
                // background. It then starts the deleting spinner before onClear; clearOnComplete
                // later stops that spinner and shows the tick.
                occupiedSpaceSize.setVisibility(View.GONE);
                nodeList.setVisibility(View.GONE);
                rlBody.setBackgroundResource(R.color.cornflowerblue);
                rlBottom.setBackgroundResource(R.color.cornflowerblue);
                tvChooseAll.setVisibility(View.GONE);
                ivChooseAll.setVisibility(View.GONE);
                clearConfirm.setVisibility(View.GONE);
                ivDeleting.startAnimation(operatingAnim);
                ivDeleting.setVisibility(View.VISIBLE);
                tvDeleting.setVisibility(View.VISIBLE);
                preClearSpace.onClear();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void clearOnComplete() {
        ivDeleting.clearAnimation();
        ivDeleting.setVisibility(View.INVISIBLE);
        tvDeleting.setVisibility(View.INVISIBLE);
        hvDeleteDone.setVisibility(View.VISIBLE);
        // Ticks every 30 ms; take(80) ends it after 80 calls, about 2.4 s in total. Ticks are
        // emitted off the UI thread, so observeOn moves each onProgressPlus call onto the main
        // thread.
        disposable = Flowable.interval(30, TimeUnit.MILLISECONDS)
                .take(80)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        hvDeleteDone.onProgressPlus();
                    }
                });
    }

    @Override
    public void setNodeShow() {
        // Stops the scan rotation and swaps the scan images for the white list view with its
        // selection and confirm controls.
        ivScanForeground.clearAnimation();
        ivScanBackground.setVisibility(View.INVISIBLE);
        ivScanForeground.setVisibility(View.INVISIBLE);
        nodeList.setVisibility(View.VISIBLE);
        rlBody.setBackgroundResource(R.color.white);
        rlBottom.setBackgroundResource(R.color.white);
        clearConfirm.setVisibility(View.VISIBLE);
        ivChooseAll.setVisibility(View.VISIBLE);
        tvChooseAll.setVisibility(View.VISIBLE);
    }

    @Override
    public void setNodeList(List<EcgNode> ecgNodeShowList) {
        // The adapter keeps the given list by reference, and notifyDataSetChanged makes the
        // ListView rebuild its rows from it.
        nodeAdapter.setList(ecgNodeShowList);
        nodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void setOccupiedSpaceSize(String occupiedSpaceSize) {
        this.occupiedSpaceSize.setText(occupiedSpaceSize);
    }

    @Override
    public void setAllChosen(boolean isAllChosen) {
        // Switches the choose-all icon between its checked and unchecked drawables.
        if (isAllChosen) {
            ivChooseAll.setImageResource(R.drawable.choose_true);
        } else {
            ivChooseAll.setImageResource(R.drawable.choose_false);
        }
    }

    @Override
    public void setClearClickable(boolean isClear) {
        // The enabled state and the background colour change together: red when clearing is
        // allowed, grey otherwise.
        if (isClear) {
            clearConfirm.setEnabled(true);
            clearConfirm.setBackgroundResource(R.drawable.style_button_corner_red);
        } else {
            clearConfirm.setEnabled(false);
            clearConfirm.setBackgroundResource(R.drawable.style_button_corner_grey);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        if (scanHandler != null) {
            // A null token removes every pending callback and message, including the delayed scan
            // start.
            scanHandler.removeCallbacksAndMessages(null);
        }
        if(disposable!=null){
            // Stops any remaining tick emissions so no onProgressPlus runs after destroy.
            disposable.dispose();
            disposable=null;
        }
        XdshApplication.getRefWatcher().watch(this);
    }

    //***************************NodeAdapter*************************
    class NodeAdapter extends BaseAdapter {

        LayoutInflater inflater;
        /**
         * Starts empty, so getCount is 0 until setNodeList supplies the presenter's visible nodes.
         */
        List<EcgNode> ecgNodeShowList;


        public NodeAdapter() {
            super();
            inflater = LayoutInflater.from(ClearSpaceActivity.this);
            ecgNodeShowList = new ArrayList<>();
        }

        /**
         * Replaces the reference without copying. The caller must still notify the adapter, as
         * setNodeList does.
         */
        public void setList(List<EcgNode> list) {
            this.ecgNodeShowList = list;
        }

        @Override
        public Object getItem(int position) {
            return ecgNodeShowList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. BaseAdapter does not claim stable ids, so the ListView does
            // not rely on these.
            return 0;
        }

        @Override
        public int getCount() {
            return ecgNodeShowList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row gets
            // fresh listeners bound to its current position.
            View view = inflater.inflate(R.layout.listview_clearspace, null);
            ImageView ivExpand = (ImageView) view.findViewById(R.id.ivExpand);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            ImageView ivChoose = (ImageView) view.findViewById(R.id.ivChoose);
            TextView tvSize = (TextView) view.findViewById(R.id.tvSize);

            ivChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The node is looked up by position in the adapter's current list when
                    // clicked, and only its id goes to the presenter.
                    preClearSpace.onChoose(ecgNodeShowList.get(position).getId());
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preClearSpace.onClickExpand(ecgNodeShowList.get(position).getId());
                }
            });

            EcgNode node = ecgNodeShowList.get(position);
            // Level 1 rows show a device icon and the large choose icons; deeper levels hide the
            // icon and use the sub-level choose drawables. A level 1 node whose type is neither
            // WATCH nor PATCH keeps the layout's default icon.
            if (node.getLevel() != 1) {
                ivIcon.setVisibility(View.GONE);
                if (node.isChoose()) {
                    ivChoose.setImageResource(R.drawable.choose_sub_true);
                } else {
                    ivChoose.setImageResource(R.drawable.choose_sub_false);
                }
            } else {
                if (ecgNodeShowList.get(position).getType() == DeviceInfo.DeviceType.WATCH) {
                    ivIcon.setImageResource(R.drawable.watch_icon);
                } else if (ecgNodeShowList.get(position).getType() == DeviceInfo.DeviceType.PATCH) {
                    ivIcon.setImageResource(R.drawable.icon_patch);
                }
                if (node.isChoose()) {
                    ivChoose.setImageResource(R.drawable.choose_true);
                } else {
                    ivChoose.setImageResource(R.drawable.choose_false);
                }
            }

            // Level 3 rows have no expand arrow. INVISIBLE rather than GONE keeps the arrow's
            // space, so names stay aligned.
            if (node.getLevel() == 3) {
                ivExpand.setVisibility(View.INVISIBLE);
            } else {
                if (node.isExpand()) {
                    ivExpand.setImageResource(R.drawable.expand_true);
                } else {
                    ivExpand.setImageResource(R.drawable.expand_false);
                }
            }

            // Only the displayed name changes: each "-" in the name is shown as ":".
            tvName.setText(node.getName().replace("-",":"));
            tvSize.setText(FileUtils.FormatFileSize(node.getSize()));
            // Indents by level in raw pixels: level 1 gives 20, level 2 gives 60 and level 3 gives
            // 100.
            view.setPadding(node.getLevel() * 40 - 20, 0, 0, 0);
            return view;
        }
    }
}
