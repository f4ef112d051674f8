package com.cytatro.Share.Utils;

/** The server's reply, bound by Gson: the field names are the JSON keys. */
public class RetrofitResultUtils {
    private int result;
    private String remark;
    private Object info;
    private String token;
    private String pwd;
    private Object userInfo;
    private Object doctorInfo;
    private int dataId;
    private int id;
    private int count;
    private String url;
    private String version;
    private String updateLog;
    private int size;
    private int forcible;

    public int getResult() { return result; }
    public String getRemark() { return remark; }
    public Object getInfo() { return info; }
    public String getToken() { return token; }
    public String getPwd() { return pwd; }
    public Object getUserInfo() { return userInfo; }
    public Object getDoctorInfo() { return doctorInfo; }
    public int getDataId() { return dataId; }
    public int getId() { return id; }
    public int getCount() { return count; }
    public String getUrl() { return url; }
    public String getVersion() { return version; }
    public String getUpdateLog() { return updateLog; }
    public int getSize() { return size; }
    public int getForcible() { return forcible; }
}
