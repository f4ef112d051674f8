/*
 * Shows a manual menu tree as an expandable list. The root MenuNode's children are the groups, and
 * their children are the sub-entries. Group rows choose a device icon by looking for a model
 * number in the group name, and switch the indicator image with the expanded state. Rows reuse
 * recycled views through view holders stored in the tag.
 */
package com.cytatro.CommonView.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.th802.R;
import com.cytatro.Been.RealBean.MenuNode;
import com.cytatro.Been.StaticValue.Device2Icon;
import com.cytatro.Share.XdshApplication;

public class UserManualAdapter extends BaseExpandableListAdapter {
    /**
     * May be null, in which case getGroupCount reports no groups and the list stays empty.
     */
    MenuNode menus;

    public UserManualAdapter(MenuNode menus) {
        this.menus = menus;
    }

    @Override
    public int getGroupCount() {
        if (menus == null) return 0;
        return menus.getChildMenus().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Assumes every group node has a non-null child list.
        return menus.getChildMenus().get(groupPosition).getChildMenus().size();
    }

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
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(XdshApplication.getInstance()).
                    inflate(R.layout.lv_item_user_manual, parent, false);
            holder = new GroupViewHolder();
            holder.tvDeviceManual = (TextView) convertView.findViewById(R.id.tvDeviceManual);
            holder.ivIconDevice = (ImageView) convertView.findViewById(R.id.ivIconDevice);
            holder.ivIndicator = (ImageView) convertView.findViewById(R.id.ivIndicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // The group name is used both as the label and as the text scanned for the model number
        // below.
        holder.tvDeviceManual.setText(menus.getChildMenus().get(groupPosition).getName());


        String type = menus.getChildMenus().get(groupPosition).getName();
        // Names containing none of the checked numbers fall back to this model.
        String serialNumber = "TH902";
        // Substring checks in order, so the first match wins: a name containing both "802" and
        // "902" gets TH802.
        if (type.contains("802")) {
            serialNumber = "TH802";
        } else if (type.contains("810")) {
            serialNumber = "TH810";
        } else if (type.contains("901")) {
            serialNumber = "TH901";
        } else if (type.contains("902")) {
            serialNumber = "TH902";
        }

        // Unboxes the map value; a model with no entry in the map would throw NullPointerException
        // here.
        int icon = Device2Icon.map.get(serialNumber);
        holder.ivIconDevice.setImageResource(icon);
        // Both branches set the image because a recycled row may still show the other state.
        if (isExpanded) {
            holder.ivIndicator.setImageResource(R.drawable.indicator_expand);
        } else {
            holder.ivIndicator.setImageResource(R.drawable.indicator_collapse);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(XdshApplication.getInstance()).
                    inflate(R.layout.lv_sub_item_user_manual, parent, false);
            holder = new ChildViewHolder();
            holder.tvSubManual = (TextView) convertView.findViewById(R.id.tvSubManual);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // Child text is the name of the grandchild node under the root.
        holder.tvSubManual.setText(menus.getChildMenus().get(groupPosition)
                .getChildMenus().get(childPosition).getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class GroupViewHolder {
        TextView tvDeviceManual;
        ImageView ivIconDevice, ivIndicator;
    }

    static class ChildViewHolder {
        TextView tvSubManual;
    }
}
