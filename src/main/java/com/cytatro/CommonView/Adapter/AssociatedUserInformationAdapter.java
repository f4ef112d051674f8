/*
 * Builds one list row per associated user: a detail row for entries whose type is not 0, and an
 * "add user" row for type 0. Call setListData before the list asks for a count or a view, because
 * the list is only set there. The row at position 0 is the main user: its delete button is hidden,
 * and it shows placeholders when the name is empty. Every other detail row is a measurement user
 * whose delete button passes that row's name to the OnDeleteClick callback given to the
 * constructor. Every call inflates a new view; convertView is never reused.
 */
package com.cytatro.CommonView.Adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.th802.R;
import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;

import java.util.List;

public class AssociatedUserInformationAdapter extends BaseAdapter
{

    /**
     * Null until setListData runs; getCount and getView both dereference it.
     */
    private List<AssociatedUserInformationBeen> list;
    private LayoutInflater mInflater;
    /**
     * Receives the name of the row whose delete button was tapped.
     */
    OnDeleteClick onDeleteClick;

    public interface OnDeleteClick
    {
        public void onclick(String name);
    }

    // 构造函数，对BaseAdapter中的变量值进行初始化
    public AssociatedUserInformationAdapter(Context context,
                                            OnDeleteClick onDeleteClick)
    {
        this.mInflater = LayoutInflater.from(context);
        this.onDeleteClick = onDeleteClick;
    }

    /**
     * Keeps the caller's list reference as is, so later changes to that list show up on the next
     * redraw.
     */
    public void setListData(List<AssociatedUserInformationBeen> list)
    {
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    /**
     * These fields are shared by all rows and are overwritten on each getView call, so they only
     * ever hold the last row built.
     */
    TextView tv_pasecases;
    TextView tv_userbirthday;
    TextView tv_userheight;
    TextView tv_userweight;
    TextView tv_username;
    TextView tv_delete;
    TextView tv_usergender;
    TextView tv_usertype;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = null;
        // Type 0 picks the plain add-user layout with no binding; any other value, including
        // negative ones, shows user details.
        if (list.get(position).getType() != 0)
        {
            view = mInflater.inflate(R.layout.listview_asssociateduserinformation, null);
            tv_pasecases = (TextView) view.findViewById(R.id.pasecases);
            tv_userbirthday = (TextView) view.findViewById(R.id.userbirthday);
            tv_userheight = (TextView) view.findViewById(R.id.userheight);
            tv_userweight = (TextView) view.findViewById(R.id.userweight);
            tv_username = (TextView) view.findViewById(R.id.username);
            tv_usergender = (TextView) view.findViewById(R.id.usergender);
            tv_delete = (TextView) view.findViewById(R.id.delete);
            tv_usertype = (TextView) view.findViewById(R.id.usertype);

            tv_delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the list when the click happens, using the captured position, so the
                    // name comes from whatever is at that index at that moment.
                    onDeleteClick.onclick(list.get(position).getName());
                }
            });

            String maleString = "男";
            String femaleString = "女";

            // Position 0 is always shown as the main user, as long as its type is not 0.
            if (position == 0)
            {
                tv_usertype.setText("主用户信息");
                tv_delete.setVisibility(View.GONE);
                tv_usertype.setGravity(Gravity.CENTER);

                // An empty name means the main user has not been filled in: name, weight, height,
                // gender and birthday show placeholders, but past cases are still shown. A null
                // name would throw here.
                if (!list.get(position).getName().equals(""))
                {
                    tv_username.setText(list.get(position).getName());
                    tv_userweight.setText(list.get(position).getWeight() + " kg");
                    tv_userheight.setText(list.get(position).getHeight() + " cm");
                    //如果是1则返回男,否则女
                    tv_usergender.setText((list.get(position).getGender().equals("1") ? maleString : femaleString));
                    tv_userbirthday.setText(list.get(position).getBirthday());
                    tv_pasecases.setText(list.get(position).getPastCases());
                }
                else
                {
                    tv_username.setText("未知");
                    tv_userweight.setText("-- kg");
                    tv_userheight.setText("-- cm");
                    tv_usergender.setText("--");
                    tv_userbirthday.setText("--");
                    tv_pasecases.setText(list.get(position).getPastCases());
                }
            }
            else
            {
                // Non-main rows keep the delete button visible from the freshly inflated layout.
                tv_usertype.setText("测量用户信息");

                tv_username.setText(list.get(position).getName());
                tv_userweight.setText(list.get(position).getWeight() + " kg");
                tv_userheight.setText(list.get(position).getHeight() + " cm");
                //如果是1则返回男,否则女
                tv_usergender.setText((list.get(position).getGender().equals("1") ? maleString : femaleString));
                tv_userbirthday.setText(list.get(position).getBirthday());
                tv_pasecases.setText(list.get(position).getPastCases());
            }
        }
        else
        {
            // The add-user row has no bound data and no click handling here.
            view = mInflater.inflate(R.layout.listview_adduserinformation, null);
        }


        return view;
    }

    /**
     * Returns null here, and getItemId returns 0, so AdapterView helpers like getItemAtPosition
     * get no useful item.
     */
    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }


}
