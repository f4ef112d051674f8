/*
 * Serves a data fragment's user list and user-binding uploads. getUserInformation fills a
 * caller-supplied name-to-id map from two SQLite tables and decrypts the stored names with
 * AesUtil. uploadUserIndormation builds a fresh OkHttp/Retrofit client on each call and posts the
 * binding with the logged-in phone and token. On a success result it records the binding in
 * userBindData, then notifies the view on the main thread. Both methods share the database handle
 * that the constructor takes once from the application.
 */
package com.cytatro.CommonPresenter.Fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Interface.IViewEcgDataFragment;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PreData implements IPreData
{
    IViewEcgDataFragment iViewEcgDataFragment;

    XdshApplication app;
    SQLiteDatabase xdshDB;


    public PreData(IViewEcgDataFragment iViewEcgDataFragment)
    {
        this.iViewEcgDataFragment = iViewEcgDataFragment;

        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
    }



    public boolean modifyUserTable()
    {
        return true;
    }

    @Override
    public void uploadUserIndormation(final int NetID,final String username,  final String nameid,final int position) {
        // A new client is built on every upload: 10 s connect timeout, 5 s read and write
        // timeouts, and a retry on connection failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient okHttpClient = builder
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(5L,TimeUnit.SECONDS)
                .readTimeout(5L,TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();


        NetworkService networkService = retrofit.create(NetworkService.class);
        // Integer.parseInt runs while the arguments are built, before subscribe, so a nameid that
        // is not an integer throws NumberFormatException to the caller instead of reaching the
        // error consumer.
        networkService.uploadusernamebinddata(UserInfo.getInstance().getPhone(), UserInfo.getInstance().getToken(),Integer.parseInt(nameid),NetID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>() {
                    @Override
                    public void accept(RetrofitResultUtils result) throws Exception {
                        // Result 0 is success, -100 is a repeated login, and any other code (for
                        // example 3) calls onUploadFail.
                        if (result.getResult() == 0) {
                            ContentValues values = new ContentValues();
                            values.put("dataid",NetID);
                            values.put("name",username);
                            values.put("nameid",nameid);
                            // The row is written only after the server reports success, so
                            // userBindData holds only bindings the server accepted.
                            xdshDB.insert("userBindData",null,values);
                            iViewEcgDataFragment.onUploadSuccess(username,position);
                        }else if(result.getResult() == -100){
                            iViewEcgDataFragment.onLoginRepeat();
                        }else {
                            iViewEcgDataFragment.onUploadFail();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network errors, timeouts and response-parsing errors all end here as a
                        // plain upload failure.
                        iViewEcgDataFragment.onUploadFail();
                    }
                });



    }


    public boolean getUserInformation(LinkedHashMap<String, String> tableUserName_ID) {
        // The caller's map is cleared and refilled in place, so the entries left over from the
        // previous call are dropped.
        tableUserName_ID.clear();
        // Phones are stored encrypted, so the query encrypts the current phone; it can match only
        // if aesEncrypt gives the same output for the same input.
        Cursor cursor = xdshDB.rawQuery("select name from userInfo where phone = ?",
                new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});

        // With no row for this phone the method returns false with an empty map, and
        // AssociatedUserInfo is not read.
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        while (cursor.moveToNext())
        {
            // A null name, or one that equals the encrypted empty string, is shown as "未知". Every
            // userInfo row gets the id "-10000", and duplicate names collapse into one map entry.
            if (cursor.getString(0) == null || cursor.getString(0).equals(AesUtil.aesEncrypt("")))
            { tableUserName_ID.put("未知", "-10000"); }
            else
            { tableUserName_ID.put(AesUtil.aesDecrypt(cursor.getString(0)), "-10000"); }
        }

        if (cursor != null)
        { cursor.close(); }

        // Associated users are read with no phone filter. If one has the same name as an owner
        // row, put replaces the "-10000" id, but the entry keeps its original LinkedHashMap
        // position.
        cursor = xdshDB.rawQuery("select name,userid from AssociatedUserInfo", null);

        if (cursor.getCount() != 0)
        {
            while (cursor.moveToNext()) {
                tableUserName_ID.put(AesUtil.aesDecrypt(cursor.getString(0)), cursor.getString(1));
            }
        }

        if (cursor != null)
        { cursor.close(); }

        // Returns true even when AssociatedUserInfo is empty, as long as the owner row was found.
        return true;
    }
}
