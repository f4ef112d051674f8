/*
 * Fetches the user's manual menu tree from the network and shows it as an expandable list of
 * groups and entries, opening an image or video viewer for the chosen entry. onCreate binds the
 * views and calls getMenus, which reads phone and token from the shared UserInfo and requests the
 * menus. The success handler turns the first element of the response's info list into a MenuNode
 * tree through analysisMenus and depthTraversal, then sets that tree on a new UserManualAdapter.
 * The child click listener reads the same menus field, indexing the root's children by group and
 * their children by entry. Request results are delivered on the Android main thread, so the
 * handlers can touch views directly.
 */
package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.google.gson.internal.LinkedTreeMap;
import com.cytatro.Been.RealBean.MenuNode;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Adapter.UserManualAdapter;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class UserManualActivity extends BaseActivity {
    ImageView ivBack;
    ExpandableListView elvDeviceManual;

    /**
     * Root of the parsed tree. It is set by the success handler and read by the child click
     * listener, and it is null until a response parses.
     */
    MenuNode menus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            //APP已退出,资源被回收
            return;
        }
        setContentView(R.layout.activity_user_manual);
        ButterKnife.bind(this);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the superclass back handling, bypassing any onBackPressed override in this
                // class.
                UserManualActivity.super.onBackPressed();
            }
        });
        getMenus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            //APP已退出,资源被回收
            return;
        }
        XdshApplication.getRefWatcher().watch(this);
    }

    private void getMenus() {
        UserInfo userInfo = UserInfo.getInstance();
        String phone = userInfo.getPhone();
        String token = userInfo.getToken();
        // Without both phone and token no request is made, the list stays empty, and the child
        // click listener below is never set.
        if (phone == null) return;
        if (token == null) return;
        // The literal 1 is passed as given. The first handler receives the result, the second
        // shows the error as a toast, and both run on the main thread.
        NetworkRequests.getInstance().getMenus(phone, token, 1, new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                menus = analysisMenus(retrofitResultUtils);
                // A non-zero result or an empty info list leaves the list without an adapter.
                if (menus == null) return;
                UserManualAdapter userManualAdapter = new UserManualAdapter(menus);
                elvDeviceManual.setAdapter(userManualAdapter);
                userManualAdapter.notifyDataSetChanged();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // String.valueOf turns a null message into the text "null" instead of failing.
                Toast.makeText(UserManualActivity.this, String.valueOf(throwable.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }, AndroidSchedulers.mainThread());
        elvDeviceManual.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group position indexes the root's children, and child position indexes that
                // group's children.
                MenuNode childNode = menus.getChildMenus().get(groupPosition).getChildMenus().get(childPosition);
                int urlType = childNode.getUrlType();
                // Only urlType 1 and 8 open a viewer; any other type does nothing.
                switch (urlType) {
                    // image manual
                    case 1: {
                        // Collects every grandchild URL in list order and passes the list, with
                        // the entry name as the title.
                        ArrayList<String> urls = new ArrayList<>();
                        for (MenuNode menuNode : childNode.getChildMenus()) {
                            urls.add(menuNode.getUrl());
                        }
                        Intent intent = new Intent(UserManualActivity.this, ManualImageActivity.class);
                        intent.putExtra("urls", urls);
                        intent.putExtra("title", childNode.getName());
                        startActivity(intent);
                        break;
                    }
                    // video manual
                    case 8: {
                        String url = null;
                        // Each pass overwrites url, so the last child's URL is sent; with no
                        // children, url stays null.
                        for (MenuNode menuNode : childNode.getChildMenus()) {
                            url = menuNode.getUrl();
                        }
                        Intent intent = new Intent(UserManualActivity.this, ManualVideoActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", childNode.getName());
                        startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });
    }

    private MenuNode analysisMenus(RetrofitResultUtils retrofitResultUtils) {
        // Returns null unless the result is 0 and info is a non-empty list; only the first element
        // becomes the root.
        if (retrofitResultUtils.getResult() != 0) return null;
        ArrayList info = (ArrayList) retrofitResultUtils.getInfo();
        if (info == null) return null;
        if (info.size() == 0) return null;
        // Gson turns untyped JSON objects into LinkedTreeMap, hence the cast.
        LinkedTreeMap menusTreeMap = (LinkedTreeMap) (info.get(0));
        if (menusTreeMap == null) return null;
        return depthTraversal(menusTreeMap);
    }

    /**
     * Builds a MenuNode from one map, then recurses depth-first into childMenus, adding each child
     * in list order.
     */
    private MenuNode depthTraversal(LinkedTreeMap menuTreeMap) {
        MenuNode menuNode = new MenuNode();
        // Gson stores every JSON number as Double, so numeric fields are cast to Double and
        // truncated with intValue: 3.0 becomes 3. A missing or null key gives null.
        menuNode.setId(menuTreeMap.get("id") == null ? null : ((Double) menuTreeMap.get("id")).intValue());
        menuNode.setName((String) menuTreeMap.get("name"));
        menuNode.setIntroduce((String) menuTreeMap.get("introduce"));
        menuNode.setUrl((String) menuTreeMap.get("url"));
        menuNode.setUrlType(menuTreeMap.get("urlType") == null ? null : ((Double) menuTreeMap.get("urlType")).intValue());
        menuNode.setOrder(menuTreeMap.get("order") == null ? null : ((Double) menuTreeMap.get("order")).intValue());
        menuNode.setParentId(menuTreeMap.get("parentId") == null ? null : ((Double) menuTreeMap.get("parentId")).intValue());
        menuNode.setCode((String) menuTreeMap.get("code"));
        menuNode.setFlag(menuTreeMap.get("flag") == null ? null : ((Double) menuTreeMap.get("flag")).intValue());
        menuNode.setOperateTime((String) menuTreeMap.get("operateTime"));
        menuNode.setLevel(menuTreeMap.get("level") == null ? null : ((Double) menuTreeMap.get("level")).intValue());
        menuNode.setMenuType(menuTreeMap.get("menuType") == null ? null : ((Double) menuTreeMap.get("menuType")).intValue());

        // Recursion stops at a node whose childMenus is absent, is not exactly an ArrayList, or is
        // empty.
        if (menuTreeMap.get("childMenus") == null) return menuNode;
        if (!menuTreeMap.get("childMenus").getClass().equals(ArrayList.class)) return menuNode;
        ArrayList<LinkedTreeMap> childMenusTreeMap = (ArrayList<LinkedTreeMap>) menuTreeMap.get("childMenus");
        if (childMenusTreeMap.size() == 0) return menuNode;
        for (LinkedTreeMap childMenuTreeMap : childMenusTreeMap) {
            menuNode.addChildMenus(depthTraversal(childMenuTreeMap));
        }
        return menuNode;
    }
}
