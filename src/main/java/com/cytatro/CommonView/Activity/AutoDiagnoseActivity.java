/*
 * Shows a web page whose address arrives in the "url" intent extra, with a progress bar while it
 * loads and an error panel when loading fails. The settings are applied before loadUrl, and the
 * web and chrome clients are set right after it. In onDestroy the finished activity is handed to
 * the application's ref watcher.
 */
package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.example.th802.R;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

public class AutoDiagnoseActivity extends BaseActivity {

    WebView autoDiagnose;
    ImageView back;
    ProgressBar progressBar;
    RelativeLayout re_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_auto_diagnose);
        Intent i =getIntent();
        String url = i.getStringExtra("url");
        back = (ImageView)findViewById(R.id.back);
        re_error=(RelativeLayout) findViewById(R.id.re_error);
        progressBar = (ProgressBar) findViewById(R.id. progressBar1);
        back.setOnClickListener(new View.OnClickListener() {
            //通过ID找到返回按钮，并设置点击事件：关闭当前界面
            @Override
            public void onClick(View view) {
                AutoDiagnoseActivity.this.finish();
            }
        });

        autoDiagnose = (WebView)findViewById(R.id.wvAutoDiagnose);//通过ID找到WebView


        WebSettings webSettings = autoDiagnose.getSettings();
        // JavaScript is on and plain file access is allowed, while pages loaded from file URLs may
        // not reach other files or other origins.
        webSettings.setJavaScriptEnabled(true);//支持JavaScript
        webSettings.setDisplayZoomControls(false);//不显示控制缩放的按钮
        webSettings.setAllowFileAccess(true);//支持文件访问
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Fixed at 100 percent, so the system font size setting does not rescale the page.
        webSettings.setTextZoom(100);// 设置WebView的字体大小倍数。（默认100，单位为%）
        // The whole user agent string is replaced by "xdsh", which the server sees on each
        // request.
        webSettings.setUserAgentString("xdsh");//设置UserAgent标识

        autoDiagnose.loadUrl(url);//加载传入的地址
        autoDiagnose.setWebViewClient(new WebViewClient(){
            //设置加载错误时的WebView显示界面
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i("info","========出错了====");
                // Only shows the error panel; the web view itself stays visible behind it.
                re_error.setVisibility(View.VISIBLE);
            }
        });

        autoDiagnose .setWebChromeClient(new WebChromeClient() {
            //获得网页标题
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.i("info", "========标题====" +title);
            }

            //获得WebView加载页面的进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // For example 40 shows the bar at 40, and 100 hides it again.
                if (newProgress < 100) {
                    //正在加载的进度
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                    // 网页加载的进度进而更新进度条进度
                    Log.i("info", "========进度====" + newProgress+"%");
                } else if (newProgress == 100) {
                    //加载结束
                    progressBar.setVisibility(View.GONE);
                    Log.i("info", "========进度2====" + newProgress+"%");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips the watch when the status is -1, because onCreate returned early in that case.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        XdshApplication.getRefWatcher().watch(this);
    }
}
