/*
 * Builds OkHttp request bodies and multipart parts for upload calls, each tagged with the
 * multipart/form-data media type, from either a plain string or a file path.
 */
package com.cytatro.Share.NetWork;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class CreatNetworkBody {
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    // 创建一个请求字符串
    public static RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(
                MediaType.parse(MULTIPART_FORM_DATA), descriptionString);
    }
    //通过路径创建一个请求体
    public static RequestBody createPartFromPath(String filePath) {
        // The file is not read here; a File-backed RequestBody streams it when the request is
        // written, so a missing or unreadable path only fails once the call is sent.
        File file = new File(filePath);
        RequestBody requestFile = RequestBody.create(
                MediaType.parse(MULTIPART_FORM_DATA), file);
        return requestFile;
    }
    //通过路径创建一个请求部分
    public static MultipartBody.Part createMultipartFromString(String descriptionString,String filePath) {
        File file = new File(filePath);
        RequestBody requestFile = RequestBody.create(
                MediaType.parse(MULTIPART_FORM_DATA), file);
        MultipartBody.Part body =
                MultipartBody.Part.createFormData(descriptionString, file.getName(), requestFile);
        return body;
    }

}
