/*
 * Lists the signed-in user and the users linked to that account, read from the local SQLite
 * database, and lets the user open, add or delete entries or sign out. getUserData rebuilds one
 * shared list from the userInfo and associatedUserInfo tables, and that list is what the adapter
 * is given, so each reload is followed by notifyDataSetChanged. A delete goes from the adapter's
 * delete callback to a confirm dialog, then to the server, and only after the server reports
 * success is the local row removed and the list reloaded. Signing out clears the stored login
 * state and restarts the task at the login screen.
 */
package com.cytatro.CommonView.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.th802.R;
import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Adapter.AssociatedUserInformationAdapter;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.BackgroundMaintenance;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AssociatedUserInformationActivity extends BaseActivity {


    static final String TAG = AssociatedUserInformationActivity.class.getName();
    /**
     * Entries are in display order: the signed-in user's rows, then the linked users, then one add
     * entry.
     */
    List userinformationlist;//存放已关联的信息的集合
    ListView listView;//布局中的listview
    AssociatedUserInformationAdapter associatedUserInformationAdapter;//adapter
    SQLiteDatabase xdshDB;//数据库
    Button bt_signout;//退出登录
    ImageView iv_back; //返回
    /**
     * Editor for the "historyUser" preferences, which sign-out writes to.
     */
    SharedPreferences.Editor editor;
    SharedPreferences historyUserInfo;

    /**
     * Row modes stored in each bean: 2 for the signed-in user, 1 for a linked user, 0 for the
     * trailing add entry.
     */
    int ORIGINALUSER = 2;
    int ASSOCIATEDUSER = 1;
    int ADDUSER = 0;
    XdshApplication app;
    CommonDialog showDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        userinformationlist = new ArrayList();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        setContentView(R.layout.activity_associateduserinformation);
        listView = (ListView) findViewById(R.id.lv_associateduserinformation);
        bt_signout = (Button) findViewById(R.id.signout);
        iv_back = (ImageView) findViewById(R.id.backClickAdjust);
        historyUserInfo = getSharedPreferences("historyUser", Activity.MODE_PRIVATE);
        editor = historyUserInfo.edit();//获取Edit对象
        try {
            getUserData();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        associatedUserInformationAdapter = new AssociatedUserInformationAdapter(this, new AssociatedUserInformationAdapter.OnDeleteClick() {
            @Override
            public void onclick(String username) {
                // Names are stored AES-encrypted, so the tapped name is encrypted before the
                // lookup; if several rows share that name the loop leaves the userid of the last
                // one.
                String aesname= AesUtil.aesEncrypt(username);
                Cursor cursor=xdshDB.rawQuery("select userid from associatedUserInfo where name = ?", new String[]{aesname});
                String userid=null;
                // When no row matches, no dialog appears and nothing is deleted.
                if(cursor.getCount()!=0){
                    while(cursor.moveToNext()) {
                        userid=cursor.getString(0);
                    }
                    if(userid!=null){
                      // The userid is passed on because the local delete after server
                      // success matches on it.
                      sureDelete(userid,aesname);
                    }
                }
                if(cursor!=null){
                    cursor.close();
                }
            }
        });
        // The list was already filled by getUserData above, so the first screen shows the database
        // contents.
        associatedUserInformationAdapter.setListData(userinformationlist);
        listView.setAdapter(associatedUserInformationAdapter);
        associatedUserInformationAdapter.notifyDataSetChanged();
        initListener();
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AssociatedUserInformationActivity.this, InitialUserInfoActivity.class);
                // A position equal to the list size sends only the fromRegister flag to the info
                // screen; any other position passes the bean at that index as "AIBeen".
                if (position != userinformationlist.size()) {
                    AssociatedUserInformationBeen associatedUserInformationBeen = (AssociatedUserInformationBeen) userinformationlist.get(position);
                    intent.putExtra("AIBeen", associatedUserInformationBeen);
                }
                if (position == userinformationlist.size()) {
                    intent.putExtra("fromRegister", true);
                }
                startActivity(intent);
            }
        });

        bt_signout.setOnClickListener(new View.OnClickListener() {//点击事件

            @Override
            public void onClick(View v) {//触发销毁界面

                // Marks the saved login as signed out and overwrites the stored token; commit
                // writes synchronously, so the login screen started next reads the new values.
                editor.putString("Status", "N");//销毁登录的用户信息
                editor.putString("Token", "th800");
                editor.commit();
                Intent intent = new Intent(AssociatedUserInformationActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every activity of the task, so pressing
                // back on the login screen does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            }
        });
    }

    /**
     * Rebuilds the list from scratch: userInfo rows whose phone equals the current user's
     * encrypted phone, then every associatedUserInfo row, then one add entry with null fields. For
     * example one own row and two linked rows give four entries, the last being the add entry;
     * with no linked rows the list holds the own rows plus the add entry.
     */
    private void getUserData() throws UnsupportedEncodingException {
        userinformationlist.clear();
        Cursor cursor = xdshDB.rawQuery("select * from userInfo where phone = ?",new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        getInfo(cursor,ORIGINALUSER);
        Cursor cursor1 = xdshDB.rawQuery("select * from associatedUserInfo",null);
        // This branch closes cursor1 itself because getInfo, which closes the cursors it reads, is
        // skipped.
        if (cursor1.getCount() == 0) {
            AssociatedUserInformationBeen associatedUserInformationBeen = new AssociatedUserInformationBeen(ADDUSER, null, null, null, null, null, null);
            userinformationlist.add(associatedUserInformationBeen);
            cursor1.close();
            return;
        }
        getInfo(cursor1,ASSOCIATEDUSER);
        AssociatedUserInformationBeen associatedUserInformationBeen = new AssociatedUserInformationBeen(ADDUSER, null, null, null, null, null, null);
        userinformationlist.add(associatedUserInformationBeen);
    }

    /**
     * Turns each cursor row into a bean of the given mode and appends it, then closes the cursor.
     * Both tables are read through it, so both must have the name, medicalHistory, gender, weight,
     * height and birthday columns.
     */
    private void getInfo(Cursor cursor, int USERMODE) throws UnsupportedEncodingException {
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String name = "";
                String medicalHistory = "";
                String storedName = cursor.getString(cursor.getColumnIndex("name"));
                byte[] nameBlob = cursor.getBlob(cursor.getColumnIndex("name"));
                // The name is decrypted only when the column holds a non-empty value; otherwise
                // the bean gets an empty name, and medicalHistory likewise stays empty when its
                // column is null.
                if (nameBlob != null && !storedName.equals("")) {
                    name = AesUtil.aesDecrypt(new String(nameBlob,"UTF-8"));
                }
                byte[] medicalHistoryBlob = cursor.getBlob(cursor.getColumnIndex("medicalHistory"));
                if (medicalHistoryBlob != null) {
                    String storedMedicalHistory = cursor.getString(cursor.getColumnIndex("medicalHistory"));
                    medicalHistory = new String(storedMedicalHistory.getBytes(),"UTF-8");
                }
                String gender = cursor.getString(cursor.getColumnIndex("gender"));
                String weight = cursor.getString(cursor.getColumnIndex("weight"));
                String height = cursor.getString(cursor.getColumnIndex("height"));
                String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
                AssociatedUserInformationBeen associatedUserInformationBeen = new AssociatedUserInformationBeen(USERMODE, name, birthday, gender, weight, height, medicalHistory);
                userinformationlist.add(associatedUserInformationBeen);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        try {
            // Reloads every time this screen comes back to the front, so rows changed while
            // another screen was shown appear.
            getUserData();
            associatedUserInformationAdapter.notifyDataSetChanged();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the delete request for one linked user; the server's result code decides what happens
     * locally. A new OkHttp client with a 10 s connect timeout and 5 s read and write timeouts,
     * and a Retrofit instance, are built on each call.
     */
    public void deleteUserInformation(String userid,String realname){
        OkHttpClient.Builder builder=new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        Retrofit retrofit = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(UrlsPorts.getUrlHead())
                //解析
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        String phone2 = UserInfo.getInstance().getPhone();
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the database delete and the adapter refresh happen.
        networkService.deleteUserInfo(phone2,UserInfo.getInstance().getToken(),userid)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils utils) throws Exception {
                // 0 means success: the local row with this userid is removed and the list rebuilt.
                // -100 leads to the login flow through BackgroundMaintenance, and any other code
                // or a network error shows a failure toast and leaves the local row in place.
                if (utils.getResult() == 0){
                    xdshDB.delete("associatedUserInfo","userid = ?",new String[]{userid});
                    try {
                        getUserData();
                        associatedUserInformationAdapter.notifyDataSetChanged();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (utils.getResult() == -100){
                    showMaintainDialog();
                } else {
                    Toast.makeText(AssociatedUserInformationActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Toast.makeText(AssociatedUserInformationActivity.this,"删除失败！",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called when the server answers the delete with -100.
     */
    public void showMaintainDialog() {
        BackgroundMaintenance.backLoginin();
    }

    /**
     * 是否要删除此用户？
     * @param userid
     */
    private void sureDelete(final String userid,final String realname){
         // Asks for confirmation. The delete request is sent only on confirm, and the dialog is
         // dismissed and the field cleared either way.
         showDelete=new CommonDialog(this, R.style.dialogCommon, "是否要删除此用户？", new CommonDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    deleteUserInformation(userid,realname);
                }
                showDelete.dismiss();
                showDelete=null;
            }
        });
        showDelete.show();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
