package com.cytatro.CommonModel.NetWork;

/**
 * description：downloadApp使用
 * 下载进度回调接口,
 * 第一个参数为当前下载量；
 * 第二个参数为整个文件的大小；
 * 第三个参数用于表示此次下载是否完成，true表示完成
 */

public interface ProgressListener {
    public void onProgress(long now, long total, boolean finish);
}
