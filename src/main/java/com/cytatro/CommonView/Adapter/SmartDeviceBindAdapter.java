/*
 * Shows smart device types as expandable groups, each listing its bound devices as children. There
 * is no setter; callers fill the live list returned by getDeviceTypes and then refresh the view.
 * Group rows show the type icon and name, and child rows show a two-digit index and the device
 * serial number. Both row kinds reuse recycled views through view holders stored in the view tag.
 */
package com.cytatro.CommonView.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.th802.R;
import com.cytatro.Been.RealBean.SmartDeviceType;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.List;

public class SmartDeviceBindAdapter extends BaseExpandableListAdapter {
    /**
     * Created once and never replaced. Each entry's device list must be non-null, since child
     * counts and child rows read it directly.
     */
    List<SmartDeviceType> deviceTypes;

    public SmartDeviceBindAdapter() {
        deviceTypes = new ArrayList<>();
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by the caller feed the adapter
     * directly.
     */
    public List<SmartDeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    @Override
    public int getGroupCount() {
        return deviceTypes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return deviceTypes.get(groupPosition).getDeviceList().size();
    }

    /**
     * Group and child objects are not exposed, and every id is 0.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // False fits here because all group and child ids are 0.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // Inflates and looks up child views only for a fresh row; recycled rows take the holder
        // from the tag and skip findViewById. Passing parent with false gives correct layout
        // params without attaching the view.
        if (convertView == null) {
            convertView = LayoutInflater.from(XdshApplication.getInstance()).
                    inflate(R.layout.lv_item_smart_device, parent, false);
            holder = new GroupViewHolder();
            holder.ivDeviceType = (ImageView) convertView.findViewById(R.id.ivDeviceType);
            holder.tvDeviceType = (TextView) convertView.findViewById(R.id.tvDeviceType);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        String type = deviceTypes.get(groupPosition).getType();
        int typeIconId = deviceTypes.get(groupPosition).getTypeIconId();

        // Icon and text are reset on every bind so a recycled row never shows another group's
        // data.
        holder.ivDeviceType.setImageResource(typeIconId);
        holder.tvDeviceType.setText(type);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(XdshApplication.getInstance()).
                    inflate(R.layout.lv_sub_item_smart_device, parent, false);
            holder = new ChildViewHolder();
            holder.tvDeviceNum = (TextView) convertView.findViewById(R.id.tvDeviceNum);
            holder.tvDeviceSn = (TextView) convertView.findViewById(R.id.tvDeviceSn);
            holder.ivIfOnline = (ImageView) convertView.findViewById(R.id.ivIfOnline);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Numbers children from 1 with at least two digits: position 0 shows "01", 9 shows "10",
        // and 99 shows "100".
        holder.tvDeviceNum.setText(String.format("%02d", (childPosition + 1)));
        holder.tvDeviceSn.setText(deviceTypes.get(groupPosition).
                getDeviceList().get(childPosition).getSn());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class GroupViewHolder {
        ImageView ivDeviceType;
        TextView tvDeviceType;
    }

    static class ChildViewHolder {
        TextView tvDeviceNum, tvDeviceSn;
        ImageView ivIfOnline;//标记是否在线
    }
}
