/*
 * Runs the login flow between a login view and the server, and keeps session data in the
 * "historyUser" preferences, the UserInfo singleton and the app database. initial() reads the
 * saved state and, if the last server login succeeded, fills the view and calls login() on a pool
 * thread. login() either restores the saved session offline or posts the credentials through
 * Retrofit and RxJava. On result 0 the io-thread map step saves the user first, because the two
 * follow-up requests read phone and token from UserInfo. The view gets the outcome on the main
 * thread, and destroy() disposes the pending login subscription.
 */
package com.cytatro.CommonPresenter.Base;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Interface.IViewLogin;
import com.cytatro.Share.Logs.ExceptionCatch;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.NetWork.NetworkState;
import com.cytatro.Share.ThreadPool;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.SystemUtil;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PreLoginBase implements IPreLoginBase {
    /**
     * The tag is the interface's class name, so log lines from this class show IPreLoginBase.
     */
    static final String TAG = IPreLoginBase.class.getName();
    IViewLogin viewLogin;
    XdshApplication app;
    /**
     * Holds only the subscription of a network login; the offline path and the two follow-up
     * requests are not stored here, so destroy() cannot cancel them.
     */
    Disposable disposeLogin;
    SQLiteDatabase xdshDB;
    SharedPreferences historyUserInfo;
    /**
     * Set by login() before the request; saveInfo() stores this typed phone rather than the phone
     * in the server response.
     */
    String phoneTemp;
    String pwdTemp;

    /**
     * The application singleton, its database and the preferences file are fetched once and reused
     * for the presenter's lifetime.
     */
    public PreLoginBase(IViewLogin viewLogin) {
        this.viewLogin = viewLogin;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        historyUserInfo = app.getSharedPreferences("historyUser", Context.MODE_PRIVATE);
    }

    @Override
    public void initial() {
        // Auto-login runs only when Status is exactly "Y", which saveInfo() writes after a
        // successful server login; a missing or different value returns with the view left
        // untouched.
        String historyLoginStatus = historyUserInfo.getString("Status", null);
        Log.i("FINDBUG", "historyLoginStatus:" + historyLoginStatus);
        if ((historyLoginStatus == null) || !historyLoginStatus.equals("Y"))
            return;
        String password = historyUserInfo.getString("Pwd", null);
        // User and Pwd are stored AES-encrypted, so they are decrypted before use; Pwd holds the
        // server response's "pwd" field, not the text the user typed.
        final String historyUser = AesUtil.aesDecrypt(historyUserInfo.getString("User", null));
        final String historyUserPwd = AesUtil.aesDecrypt(password);
        viewLogin.setPhoneText(historyUser);
        viewLogin.setPwdText(historyUserPwd);
        viewLogin.showCycle();
        // Passing false lets login() restore a saved token without a request when the network is
        // down; if the sleep is interrupted, the login is skipped without notice.
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);//自动登录前稍作延迟
                    login(historyUser, historyUserPwd, false);
                } catch (InterruptedException e) {
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Disposing drops any late result so no view callback fires after teardown; nulling makes
        // a second destroy() a no-op.
        if (disposeLogin != null) {
            disposeLogin.dispose();
            disposeLogin = null;
        }
    }

    @Override
    public void login(String phone, String pwd, boolean needNetWorkAlways) {
        // A stored token decides the branch. Example: no token and no network gives netNotConnect.
        // A token with a network forces a server login. A token with no network keeps the caller's
        // flag, so false restores the session offline.
        if (!needNetworkOrNot()) {
            if (!NetworkState.getInstance().isNetworkConnected()) {
                viewLogin.netNotConnect();
                return;
            }
        } else {
            if (NetworkState.getInstance().isNetworkConnected()) {
                needNetWorkAlways = true;
            }
        }

        // Must be set before the request, since saveInfo() reads phoneTemp inside the map step.
        phoneTemp = phone;
        pwdTemp = pwd;
        // A new client is built for every call, with a 10 s connect timeout, 5 s read and write
        // timeouts and a retry on connection failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient okHttpClient = builder.connectTimeout(10, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        // The Gson converter parses the response into RetrofitResultUtils, and the RxJava2 adapter
        // makes the service return observables.
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())//解析方法
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//RxJava
                .build();
        final NetworkService networkService = retrofit.create(NetworkService.class);
        if (needNetWorkAlways) {
            // Request and map both run on io threads, so the preference and database writes and
            // the follow-up requests stay off the main thread; only the final consumer switches to
            // it.
            disposeLogin = networkService.login(phone, pwd)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(new Function<RetrofitResultUtils, RetrofitResultUtils>() {
                        @Override
                        public RetrofitResultUtils apply(RetrofitResultUtils utils) throws Exception {
                            // Only result 0 is persisted. Order matters: saveInfo() fills
                            // UserInfo, and lodPhoneInformation() and
                            // getAssociatedUserInformation() then read its phone and token.
                            if (utils.getResult() == 0) {
                                // Gson turns JSON objects inside Object-typed fields into maps,
                                // with numbers as Double; a cast or unboxing failure here reaches
                                // the error consumer as a failed login.
                                Map<String, Object> userInfoMap = (Map<String, Object>) utils.getUserInfo();
                                Map<String, Object> doctorInfoMap = (Map<String, Object>) utils.getDoctorInfo();
                                String token = utils.getToken();
                                utils.getPwd();
                                saveInfo(userInfoMap, doctorInfoMap, token);
                                updateUserDB(userInfoMap, doctorInfoMap);
                                String type = SystemUtil.getDeviceBrand();
                                String model = SystemUtil.getSystemModel();
                                String version = SystemUtil.getSystemVersion();
                                // This call subscribes on its own io thread and returns at once.
                                // The next one has no subscribeOn, so it runs on this thread and
                                // finishes before the view hears of success.
                                lodPhoneInformation(type, model, version);
                                getAssociatedUserInformation();
                            }
                            Log.i(TAG,"getAssociatedUserInformation return");
                            return utils;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<RetrofitResultUtils>() {
                                   @Override
                                   public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                                       // Result -100 opens the maintenance dialog, any other
                                       // nonzero result passes the server's remark to onLoginFail,
                                       // and 0 reports success.
                                       if (retrofitResultUtils.getResult() == 0) {
                                           viewLogin.onLoginSuccess();
                                       } else if (retrofitResultUtils.getResult() == -100) {
                                           viewLogin.showMaintainDialog();
                                       } else {
                                           viewLogin.onLoginFail(retrofitResultUtils.getRemark());
                                       }
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       // Receives network, HTTP and parsing errors as well as
                                       // exceptions thrown in the map step, and shows only the
                                       // throwable's message.
                                       viewLogin.onLoginFail(throwable.getMessage());
                                   }
                               }
                    );
        } else {
            // The offline path reports success only when a token is stored. Otherwise the
            // loginshortmessage request below is sent with the same phone and pwd.
            if (saveInfoForShortMessage()) {
                // The cast needs viewLogin to be an Activity; posting from a new thread makes the
                // success callback run after login() returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) viewLogin).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewLogin.onLoginSuccess();
                            }
                        });
                    }
                }).start();
            } else {
                // Handles the response the same way as the main login path, including the -100
                // maintenance code.
                disposeLogin = networkService.loginshortmessage(phone, pwd)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map(new Function<RetrofitResultUtils, RetrofitResultUtils>() {
                            @Override
                            public RetrofitResultUtils apply(RetrofitResultUtils utils) throws Exception {
                                if (utils.getResult() == 0) {
                                    Map<String, Object> userInfoMap = (Map<String, Object>) utils.getUserInfo();
                                    Map<String, Object> doctorInfoMap = (Map<String, Object>) utils.getDoctorInfo();
                                    String token = utils.getToken();
                                    saveInfo(userInfoMap, doctorInfoMap, token);
                                    updateUserDB(userInfoMap, doctorInfoMap);
                                    String type = SystemUtil.getDeviceBrand();
                                    String model = SystemUtil.getSystemModel();
                                    String version = SystemUtil.getSystemVersion();
                                    lodPhoneInformation(type, model, version);
                                    getAssociatedUserInformation();
                                }
                                Log.i(TAG,"getAssociatedUserInformation return");
                                return utils;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<RetrofitResultUtils>() {
                                       @Override
                                       public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                                           if (retrofitResultUtils.getResult() == 0) {
                                               viewLogin.onLoginSuccess();
                                           }else if(retrofitResultUtils.getResult() == -100){
                                               viewLogin.showMaintainDialog();
                                           } else {
                                               viewLogin.onLoginFail(retrofitResultUtils.getRemark());
                                           }
                                       }
                                   }, new Consumer<Throwable>() {
                                       @Override
                                       public void accept(Throwable throwable) throws Exception {
                                           viewLogin.onLoginFail(throwable.getMessage());
                                       }
                                   }
                        );
            }
        }
    }

    /**
     * Phone, name and pwd are stored AES-encrypted, while token, user names and doctor names stay
     * plain; IsSuperUser is always "N". A null doctorInfoMap or missing id throws and ends as
     * onLoginFail.
     */
    private void saveInfo(Map<String, Object> userInfoMap, Map<String, Object> doctorInfoMap, String token) {
        String  doctorName=(String) doctorInfoMap.get("name");
        String  doctorUserName=(String) doctorInfoMap.get("username");
        String userName = (String) userInfoMap.get("username");

        String userPhone = phoneTemp;
        String name = (String) userInfoMap.get("name");
        // The id arrives as a Double, so it is truncated to an int; 42.0 becomes 42 and is saved
        // as "42".
        int id = new Double((Double) userInfoMap.get("id")).intValue();
        String pwd = (String) userInfoMap.get("pwd");
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.setPhone(AesUtil.aesEncrypt(userPhone));
        userInfo.setName(AesUtil.aesEncrypt(name));
        userInfo.setPwd(AesUtil.aesEncrypt(pwd));
        userInfo.setToken(token);
        userInfo.setUserName(userName);
        userInfo.setUserId(id + "");
        userInfo.setDoctorName(doctorName);
        userInfo.setDoctorUserName(doctorUserName);
        userInfo.setIsSuperUser("N");

        // This is the same file that initial() and the constructor read through historyUserInfo.
        SharedPreferences sharedPreferences = app.getSharedPreferences("historyUser", Context.MODE_PRIVATE); //创建历史登入用户的XML文件
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writing "Y" is what enables auto-login in initial() on the next start.
        editor.putString("Status", "Y");//Y表示上次登入成功
        editor.putString("User", AesUtil.aesEncrypt(userPhone));
        editor.putString("Pwd", AesUtil.aesEncrypt(pwd));
        editor.putString("Name", AesUtil.aesEncrypt(name));
        editor.putString("Token", token);
        editor.putString("UserName", userName);
        editor.putString("UserId", id + "");
        editor.putString("DoctorName", doctorName);
        editor.putString("DoctorUserName", doctorUserName);
        editor.putString("IsSuperUser", "N");
        // commit() writes synchronously, which is acceptable here on an io thread; the stored
        // Token then makes the next login() take the token branch.
        editor.commit();

    }

    /**
     * Copies the stored values into UserInfo as they are, so phone, pwd and name stay encrypted as
     * saveInfo() left them, and fixed literals fill any missing keys. UserInfo is overwritten even
     * when false is returned; true means a Token other than the fallback is stored.
     */
    private boolean saveInfoForShortMessage() {
        SharedPreferences sharedPreferences = app.getSharedPreferences("historyUser", Context.MODE_PRIVATE);
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.setPhone(sharedPreferences.getString("User", "10000000000"));
        userInfo.setPwd(sharedPreferences.getString("Pwd", "123457"));
        userInfo.setToken(sharedPreferences.getString("Token", "th800"));
        userInfo.setUserName(sharedPreferences.getString("UserName", "master"));
        userInfo.setName(sharedPreferences.getString("Name", "xiaoming"));
        userInfo.setUserId(sharedPreferences.getString("UserId", "001"));
        userInfo.setDoctorName(sharedPreferences.getString("DoctorName", "002"));
        userInfo.setDoctorUserName(sharedPreferences.getString("DoctorUserName", "003"));
        userInfo.setIsSuperUser("N");
        if (!sharedPreferences.getString("Token", "th800").equals("th800"))
            return true;
        else
            return false;
    }

    /**
     * Uses the same token test as saveInfoForShortMessage(): it returns true once a saveInfo() has
     * stored a real token.
     */
    private boolean needNetworkOrNot(){
        SharedPreferences sharedPreferences = app.getSharedPreferences("historyUser", Context.MODE_PRIVATE);
        if (!sharedPreferences.getString("Token", "th800").equals("th800"))
            return true;
        else
            return false;
    }

    //保存数据到数据库 回调函数执行
    private void updateUserDB(Map<String, Object> userInfoMap, Map<String, Object> doctorInfoMap) {
        // The encrypted phone is compared with what the insert stores, so a row is found only when
        // aesEncrypt gives the same text for the same phone; this phone comes from the response,
        // not phoneTemp.
        Cursor cursor = xdshDB.rawQuery("select * from userInfo where phone = ?", new String[]{AesUtil.aesEncrypt((String) userInfoMap.get("phone"))});
        if (cursor.getCount() == 0) {//用户信息还未保存
            // The values must follow the table's column order, with the first column left null.
            // The id is appended as its Double text, so 42 is stored as "42.0", unlike the "42"
            // kept in preferences.
            xdshDB.execSQL("insert into userInfo values(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new String[]{AesUtil.aesEncrypt((String) userInfoMap.get("phone")),(String) userInfoMap.get("username"),AesUtil.aesEncrypt((String) userInfoMap.get("name")),(String) doctorInfoMap.get("phone"),(String) doctorInfoMap.get("username"),(String) doctorInfoMap.get("name"), null,null,null,null,"1","0","0","0","0",
                            "0",null,null,null,null,null,userInfoMap.get("id")+"","0",null});
        } else {//已存在用户信息
            // An existing row gets only its user name, name and doctor fields refreshed; every
            // other column keeps its value.
            xdshDB.execSQL("update userInfo set username = ?, name = ?,doctorPhone = ?, doctorUserName = ?, doctorName = ? where phone = ?",
                    new String[]{(String) userInfoMap.get("username"), AesUtil.aesEncrypt((String) userInfoMap.get("name")),(String) doctorInfoMap.get("phone"), (String) doctorInfoMap.get("username"),(String) doctorInfoMap.get("name"), AesUtil.aesEncrypt((String) userInfoMap.get("phone"))});

        }
        // The cursor was used only for its row count and is closed after the write.
        cursor.close();
    }


    /**
     * Sends the encrypted phone from UserInfo, twice, with the token and the device brand, model
     * and OS version. The call runs on io threads, its result is ignored, and errors are only
     * recorded through ExceptionCatch.
     */
    public void lodPhoneInformation(String type, String model, String version) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient okHttpClient = builder.connectTimeout(10, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())//解析方法
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//RxJava
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        networkService.lodPhoneInformation(UserInfo.getInstance().getPhone(), UserInfo.getInstance().getToken(), type, model, version, UserInfo.getInstance().getPhone())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<RetrofitResultUtils>() {
                               @Override
                               public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                                   if (retrofitResultUtils.getResult() == 0) {

                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   ExceptionCatch.getInstance().saveException(throwable);
                               }
                           }
                );
    }

    /**
     * Replaces the associatedUserInfo table with the server's list. With no subscribeOn and the
     * synchronous RxJava2 adapter, it blocks the calling thread until the response is handled.
     */
    public void getAssociatedUserInformation() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient okHttpClient = builder.connectTimeout(10, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())//解析方法
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//RxJava
                .build();
        NetworkService networkService = retrofit.create(NetworkService.class);
        networkService.getGroupUsers(UserInfo.getInstance().getPhone(), UserInfo.getInstance().getToken(), null)
                .subscribe(new Consumer<RetrofitResultUtils>() {
                               @Override
                               public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                                   Log.i(TAG,"getAssociatedUserInformation network return");
                                   if (retrofitResultUtils.getResult() == 0) {
                                       // Every row is deleted before the inserts, so an empty list
                                       // leaves the table empty. An exception during the inserts
                                       // goes to the error consumer with only part of the list
                                       // written.
                                       xdshDB.delete("associatedUserInfo", null, null);
                                       ArrayList<Map<String, Object>> infos = (ArrayList<Map<String, Object>>) retrofitResultUtils.getInfo();
                                       for (int i = 0; i < infos.size(); i++) {
                                           insertUserInformation(infos.get(i));
                                       }
                                   }

                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   ExceptionCatch.getInstance().saveException(throwable);
                               }
                           }
                );
    }

    /**
     * JSON numbers arrive as Double and are truncated to int, so a height of 172.6 is stored as
     * 172; a missing numeric field throws on unboxing. Only the name is encrypted.
     */
    private void insertUserInformation(Map<String, Object> informations) {
        String name = (String) informations.get("name");
        double gender = (double) informations.get("gender");
        double height = (double) informations.get("height");
        double weight = (double) informations.get("weight");
        String medicalHistory = (String) informations.get("medicalHistory");
        String birthday = (String) informations.get("birthday");
        double id = (double) informations.get("id");
        ContentValues values = new ContentValues();
        values.put("name", AesUtil.aesEncrypt(name));
        values.put("gender", (int) gender);
        values.put("height", (int) height);
        values.put("weight", (int) weight);
        values.put("medicalHistory", medicalHistory);
        values.put("birthday", birthday);
        values.put("userid", (int) id);
        xdshDB.insert("associatedUserInfo", null, values);

    }
}
