/*
 * Feeds a chat list from one ChartData. Each row is a message shown on the own side or the peer
 * side, with an upload state for own messages and a timestamp header when enough time has passed
 * since the previous message. Every row layout holds both sides' widgets, and getView hides one
 * set according to the message's sender flag. Taps on the send-failed icon go to the Callback
 * given to the constructor, with the row position stored as the icon's tag.
 */
package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.th802.R;
import com.cytatro.Been.RealBean.ChartContent;
import com.cytatro.Been.RealBean.ChartData;
import com.cytatro.Share.Utils.CommonUtils;

public class MainActivityAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView time;
        ImageView avatarMyself;
        ImageView avatarPeer;
        TextView chartContentMyself;
        TextView chartContentPeer;
        TextView nameMyself;
        TextView namePeer;
        ImageView uploadIcon;
        ImageView sendFail;
    }

    // 上下文
    private Context context;
    public int after = 0;
    private ChartData chartData;
    /**
     * Receives every send-failed icon click from every row.
     */
    private Callback mCallback;


    // 构造器
    public MainActivityAdapter(ChartData chartData, Context context, Callback mCallback) {
        this.chartData = chartData;
        this.context = context;
        this.mCallback = mCallback;
    }

    @Override
    public int getCount() {
        // Counts live from chartData, so new messages appear after notifyDataSetChanged without
        // building a new adapter.
        return chartData.getChartContents().size();
    }

    @Override
    public Object getItem(int position) {
        return chartData.getChartContents().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled convertView already carries its ViewHolder. Only new rows inflate talk_item
        // and look up their children.
        if (convertView == null) {
            // 通过LayoutInflater实例化布局
            convertView = LayoutInflater.from(
                    context).inflate(R.layout.talk_item, null);
            viewHolder = new ViewHolder();
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.avatarMyself = (ImageView) convertView
                    .findViewById(R.id.avatarMyself);
            viewHolder.avatarPeer = (ImageView) convertView
                    .findViewById(R.id.avatarPeer);
            viewHolder.chartContentMyself = (TextView) convertView.findViewById(R.id.chartContentMyself);
            viewHolder.chartContentPeer = (TextView) convertView.findViewById(R.id.chartContentPeer);
            viewHolder.nameMyself = (TextView) convertView.findViewById(R.id.nameMyself);
            viewHolder.namePeer = (TextView) convertView.findViewById(R.id.namePeer);
            viewHolder.uploadIcon = (ImageView) convertView.findViewById(R.id.uploadIcon);
            viewHolder.sendFail = (ImageView) convertView.findViewById(R.id.sendFail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener and position tag are reset on every call because a recycled row may now
        // show a different message.
        viewHolder.sendFail.setOnClickListener(this);
        viewHolder.sendFail.setTag(position);
        // The tip22 animation is started on every bind. Status 2, status 3 and peer rows clear it
        // again, so it keeps running only for status 1, which shows the progress image.
        Animation tipAnim = AnimationUtils.loadAnimation(context,R.anim.tip22);
        tipAnim.setInterpolator(new LinearInterpolator());
        viewHolder.uploadIcon.startAnimation(tipAnim);

        String name = chartData.getName();
        ChartContent chartContent = chartData.getChartContents().get(position);
        boolean isSender = chartContent.getIsSender();
        int status = chartContent.getUploadStatus();
        Long time = chartContent.getTime();
        String content = chartContent.getContent();
        String namechange = chartContent.getDoctorNamechange();
        // Own messages use the Myself widgets with chartData's single name; peer messages use the
        // Peer widgets with the per-message doctor name. Upload status 1 shows the progress icon,
        // 2 hides both icons, and 3 shows only the failure icon; any other value changes neither
        // icon's visibility.
        if (isSender) {
            switch (status) {
                case 1:
                    viewHolder.uploadIcon.setImageResource(R.drawable.bakchat_check_list_progress);
                    viewHolder.uploadIcon.setVisibility(View.VISIBLE);
                    viewHolder.sendFail.setVisibility(View.GONE);
                    break;
                case 2:
                    viewHolder.uploadIcon.clearAnimation();
                    viewHolder.uploadIcon.setVisibility(View.GONE);
                    viewHolder.sendFail.setVisibility(View.GONE);
                    break;
                case 3:
                    viewHolder.uploadIcon.clearAnimation();
                    viewHolder.uploadIcon.setVisibility(View.GONE);
                    viewHolder.sendFail.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            viewHolder.chartContentMyself.setText(content);
            viewHolder.nameMyself.setText(name);
            viewHolder.chartContentMyself.setVisibility(View.VISIBLE);
            viewHolder.avatarMyself.setVisibility(View.VISIBLE);
            viewHolder.nameMyself.setVisibility(View.VISIBLE);
            viewHolder.namePeer.setVisibility(View.GONE);
            viewHolder.avatarPeer.setVisibility(View.GONE);
            viewHolder.chartContentPeer.setVisibility(View.GONE);
        } else {
            viewHolder.namePeer.setText(namechange);
            viewHolder.chartContentPeer.setText(content);
            viewHolder.avatarPeer.setVisibility(View.VISIBLE);
            viewHolder.chartContentPeer.setVisibility(View.VISIBLE);
            viewHolder.namePeer.setVisibility(View.VISIBLE);
            viewHolder.uploadIcon.clearAnimation();
            viewHolder.uploadIcon.setVisibility(View.GONE);
            viewHolder.sendFail.setVisibility(View.GONE);
            viewHolder.nameMyself.setVisibility(View.GONE);
            viewHolder.avatarMyself.setVisibility(View.GONE);
            viewHolder.chartContentMyself.setVisibility(View.GONE);
        }
        // The first row always shows a timestamp. A later row shows one only when its time is at
        // least 5 * 60 * 1000 = 300000 ms after the previous message's time. For example, a
        // previous message at 10:00:00 and this one at 10:04:59 differ by 299000 ms, so the time
        // is hidden; at 10:05:00 the difference is 300000 ms, so it is shown.
        if (time != null) {
            if (position == 0) {
                String time_current = CommonUtils.timeLong2Str(time, "-", ":");
                viewHolder.time.setText(time_current);
                viewHolder.time.setVisibility(View.VISIBLE);
            } else {
                Long last_message_time = chartData.getChartContents().get(position - 1).getTime();
                if (time - last_message_time >= 5 * 60  * 1000) {
                    String time_current = CommonUtils.timeLong2Str(time, "-", ":");
                    viewHolder.time.setText(time_current);
                    viewHolder.time.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.time.setText("");
                    viewHolder.time.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The view's tag is the Integer row position set in getView, so the callback can tell
        // which message's icon was tapped.
        mCallback.click(view);
    }

    public interface Callback {
        public void click(View view);
    }
}
