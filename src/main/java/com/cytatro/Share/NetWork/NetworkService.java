package com.cytatro.Share.NetWork;

import com.cytatro.Share.Utils.RetrofitResultUtils;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface NetworkService {
    /**
     * Get verification code(获取验证码)
     * @param phone
     * @param version
     * @return
     */
    @FormUrlEncoded
    @POST("openUser/requestVerifyCode")
    Flowable<RetrofitResultUtils> requestVerifyCode(@Field("phone")String phone,@Field("type")String version);
    /**
     * Get app info(获取应用信息)
     * @param version
     * @param type
     * @return
     */
    @FormUrlEncoded
    @POST("app/getApp")
    Flowable<RetrofitResultUtils> getAPP(@Field("version")String version, @Field("type")String type);
    /**
     * Download Apk(Apk下载)
     * @param url
     * @return
     */
    @GET()
    @Streaming
    Observable<ResponseBody> getAppContent (@Url String url);
    /**
     * Reset the login password(重置登录密码)
     * @param phone
     * @param pwd
     * @param code
     * @return
     */
    @FormUrlEncoded
    @POST("openUser/modifyPwd")
    Flowable<RetrofitResultUtils> modifyPwd(@Field("phone")String phone,@Field("pwd")String pwd,@Field("code")String code);
    /**
     * Password login(密码登录)
     * @param phone
     * @param password
     * @return
     */
    @FormUrlEncoded
    @POST("openUser/login")
    Flowable<RetrofitResultUtils> login(@Field("phone")String phone, @Field("pwd")String password);
    /**
     * Short message code sign in(短信验证码登录)
     * @param phone
     * @param verifyCode
     * @return
     */
    @FormUrlEncoded
    @POST("openUser/loginByCode")
    Flowable<RetrofitResultUtils> loginshortmessage(@Field("phone")String phone, @Field("code")String verifyCode);
    /**
     * 查询单个Mac地址对应的sn，Query the sn corresponding to a single Mac address
     * @param mac Mac地址
     * @return
     */
    @GET("open/device/queryMAC2Sn")
    Flowable<RetrofitResultUtils> querySnByMac( @Query("mac")String mac);
    /**
     * 注册(register)
     * @param phone
     * @param code
     * @param pwd
     * @return
     */
    @FormUrlEncoded
    @POST("openUser/register")
    Flowable<RetrofitResultUtils> register(@Field("phone")String phone, @Field("code")String code, @Field("pwd")String pwd);

    /**
     * Upload patient information(上传患者信息)
     * @param phone
     * @param token
     * @param body
     * @return
     */
    @Headers({"Content-type:application/json;charset=UTF-8"})
    @POST("group/saveUserInfo")
    Flowable<RetrofitResultUtils> saveUserInfo(@Header("phone") String phone, @Header("token") String token, @Body RequestBody body);
        /**
         * 获取历史下载心电图（Get historical download ECG）
         * @param url 下载地址
         * @return
         */
    @GET
    @Streaming
    Observable<ResponseBody> getOfflineEcg(@Url String url);

    /**
     * 下载固件（Download firmware）
     * @param url 下载地址
     * @return
     */
    @GET
    @Streaming
    Observable<ResponseBody> getNetMcu(@Url String url);
    /**
     * Delete patient information(删除患者信息)
     * @param phone
     * @param token
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("group/deleteUserInfo")
    Flowable<RetrofitResultUtils> deleteUserInfo(@Header("phone") String phone, @Header("token") String token,@Field("id") String id);

    /**
     * 收集手机信息
     * @param phone
     * @param token
     * @return
     */
    @FormUrlEncoded
    @POST("terminal/saveMobileInfo")
    Flowable<RetrofitResultUtils> lodPhoneInformation(@Header("phone")String phone,@Header("token")String token,@Field("mobileType")String mobileType,@Field("mobileModel")String mobileModel,@Field("mobileVersion")String mobileVersion,@Field("phone")String userPhone);
    /**
     * 绑定智能设备
     * @param phone
     * @param token
     * @return
     */
    @FormUrlEncoded
    @POST("userBoxBound")
    Flowable<RetrofitResultUtils> bindSmartDevice(@Header("phone")String phone, @Header("token")String token,@Field("boxMac")String boxMac,@Field("userName")String userName,@Field("mode") int userId);

    /**
     * 上传固件版本信息
     * @param phone
     * @param token
     * @param body
     * @return
     */
    @Headers({"Content-type:application/json;charset=UTF-8"})
    @POST("terminal/saveInfo")
    Flowable<RetrofitResultUtils> saveInfos(@Header("phone") String phone, @Header("token") String token, @Body RequestBody body);

    /**
     * 查询患者列表(Query patient list)
     * @param phone
     * @param token
     * @param jsonStr
     * @return
     */
    @FormUrlEncoded
    @POST("group/getGroupUsers")
    Flowable<RetrofitResultUtils> getGroupUsers(@Header("phone") String phone, @Header("token") String token,@Field("nothing") String jsonStr);

    /**
     * 获取最新mcu版本
     * @param phone
     * @param token
     * @param deviceName
     * @param type 模块名称
     * @return
     */
    @FormUrlEncoded
    @POST("firmware/getFirmware")
    Flowable<RetrofitResultUtils> getMcuVersion(@Header("phone") String phone, @Header("token") String token, @Field("deviceName") String deviceName, @Field("moduleName") String type);

    /**
     * 查询新消息数量
     * @param phone
     * @param token
     * @param sender
     * @param receiver
     * @return
     */
    @FormUrlEncoded
    @POST("chat/queryNewMsgNum")
    Flowable<RetrofitResultUtils> getNewMsgNum(@Header("phone") String phone, @Header("token") String token, @Field("sender") String sender,@Field("receiver") String receiver);

    /**
     * 查询未读信息
     * @param phone
     * @param token
     * @param sender
     * @param receiver
     * @return
     */
    @FormUrlEncoded
    @POST("chat/queryNoReadMsg")
    Flowable<RetrofitResultUtils> getNoReadMsg(@Header("phone") String phone, @Header("token") String token, @Field("sender") String sender,@Field("receiver") String receiver);

    /**
     * 获取用户信息
     * @param phone
     * @param token
     * @param targetPhone
     * @return
     */
    @FormUrlEncoded
    @POST("user/queryPersonalInfo")
    Flowable<RetrofitResultUtils> getPersonalInfo(@Header("phone") String phone, @Header("token") String token, @Field("phone") String targetPhone);

    /**
     * 保存用户信息
     * @param phone
     * @param token
     * @param body
     * @return
     */
    @Headers({"Content-type:application/json;charset=UTF-8"})
    @POST("user/savePersonalInfo")
    Flowable<RetrofitResultUtils> savePersonalInfo(@Header("phone") String phone, @Header("token") String token, @Body RequestBody body);

    /**
     * 发送信息
     * @param phone
     * @param token
     * @param body
     * @return
     */
    @Headers({"Content-type:application/json;charset=UTF-8"})
    @POST("chat/sendMessage")
    Flowable<RetrofitResultUtils> sendChartMessage(@Header("phone") String phone, @Header("token") String token, @Body RequestBody body);
    /**
     * 保存诊断心电信息
     * @param phone
     * @param token
     * @param body
     * @return
     */
    @Headers({"Content-type:application/json;charset=UTF-8"})
    @POST("motion/saveMotion")
    Flowable<RetrofitResultUtils> saveMotion(@Header("phone") String phone, @Header("token") String token, @Body RequestBody body);

    /**
     *上传心电图文件
     * @param phone
     * @param token
     * @param ecgFiles
     * @param bodyPart
     * @return
     */
    @Multipart
    @POST("file/uploadEcgFile")
    Flowable<RetrofitResultUtils> uploadEcgFiles(@Header("phone") String phone, @Header("token") String token, @PartMap Map<String, RequestBody> ecgFiles, @PartMap Map<String, RequestBody> bodyPart);
    /**
     *上传心电图文件
     * @param phone
     * @param token
     * @param ecgFiles
     * @param bodyPart
     * @return
     */
    @Multipart
    @POST("file/uploadEcgFile")
    Flowable<RetrofitResultUtils> uploadEcgFiles2(@Header("phone") String phone, @Header("token") String token, @QueryMap Map<String, String> ecgFiles, @PartMap Map<String, RequestBody> bodyPart);
    /**
     * 上传用户绑定数据
     * @param phone
     * @param token
     * @param groupUserId
     * @param dataId
     * @return
     */
    @FormUrlEncoded
    @POST("group/updateEcgUser")
    Flowable<RetrofitResultUtils> uploadusernamebinddata(@Header("phone") String phone, @Header("token") String token, @Field("groupUserId")int groupUserId, @Field("dataId")int dataId);

    /**
     * 心电图诊断日志
     * @param phone
     * @param token
     * @param dataId
     * @param log
     * @return
     */
    @FormUrlEncoded
    @POST("open/appendEcgLog")
    Flowable<RetrofitResultUtils> appendEcgLog(@Header("phone") String phone, @Header("token") String token, @Field("dataId")int dataId, @Field("log")String log);

    /**
     * 获取菜单
     * @param phone
     * @param token
     * @param type
     * @return
     */
    @FormUrlEncoded
    @POST("menu/getMenus")
    Flowable<RetrofitResultUtils> getMenus(@Header("phone") String phone, @Header("token") String token, @Field("type")int type);

}
