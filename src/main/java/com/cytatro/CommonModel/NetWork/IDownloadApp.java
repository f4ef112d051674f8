/*
 * Contract for downloading a file with progress callbacks and stopping it.
 */
package com.cytatro.CommonModel.NetWork;

/**
 * description：
 * (1)从网络中下载最新app
 */

public interface IDownloadApp {
    public void downloadApp(String apkAddress,String toAddress,DownloadApp.IDownloadProgress downloadProgress);
    public void downloadBreak();
    public void destroy();
}
