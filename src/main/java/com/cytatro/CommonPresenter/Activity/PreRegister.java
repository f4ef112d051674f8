package com.cytatro.CommonPresenter.Activity;

import android.util.Log;

import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.CommonView.Interface.IViewRegister;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Presenter for registration. It requests a verification code with a 60-second resend countdown
 * and submits the registration.
 */
public class PreRegister implements IPreRegister
{
    Disposable disposeCountdown;

    CompositeDisposable disposeRequests=new CompositeDisposable();

    IViewRegister viewRegister;

    XdshApplication app;

    @Override
    public void getCode(String phone)
    {
        // The countdown starts at once, before the request is sent. Tick 0 shows "60s", tick 59
        // shows "1s", and tick 60 restores the button and stops the countdown.
        disposeCountdown=Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>()
                {
                    @Override
                    public void accept(Long aLong) throws Exception
                    {
                        Log.i("getCodeTest",aLong+"");
                        // Unboxes the Long for the comparison. The countdown is stopped at exactly
                        // 60.
                        if(aLong==60)
                        {
                            viewRegister.setBtGetCode("获取");
                            viewRegister.setBtGetCodeEnable(true);
                            if(disposeCountdown!=null)
                            {
                                disposeCountdown.dispose();
                                disposeCountdown=null;
                            }
                        }
                        else
                        {
                            viewRegister.setBtGetCode(60 - aLong + "s");
                        }
                    }
                });
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient mOkHttpClient = builder.
                connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(mOkHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService retrofitService = retrofit.create(NetworkService.class);
        disposeRequests.add(retrofitService.requestVerifyCode(phone,"1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>()
                    {
                        @Override
                        public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception
                        {
                            // Result 0 leaves the countdown running. Result -1 shows the server's
                            // remark, and any other result shows a generic message. Every non-zero
                            // result cancels the countdown and re-enables the button.
                            if(retrofitResultUtils.getResult()==0)//获取验证码成功
                            {
                                return;
                            }
                            else if(retrofitResultUtils.getResult()==-1)
                            {
                                viewRegister.setToast(retrofitResultUtils.getRemark());
                            }
                            else
                            {
                                viewRegister.setToast("获取验证码失败，请重试！");
                            }
                            if(disposeCountdown!=null)
                            {
                                disposeCountdown.dispose();
                                disposeCountdown=null;
                            }
                            viewRegister.setBtGetCode("获取");
                            viewRegister.setBtGetCodeEnable(true);
                        }
                    }
                    , new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        // A network or parsing error is handled the same way as a failed result.
                        viewRegister.setToast("获取验证码失败，请重试！");
                        if(disposeCountdown!=null)
                        {
                            disposeCountdown.dispose();
                            disposeCountdown=null;
                        }
                        viewRegister.setBtGetCode("获取");
                        viewRegister.setBtGetCodeEnable(true);
                    }
                }));
    }

    @Override
    public void register(String phone,String code,String passWord)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient mOkHttpClient = builder.
                connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(mOkHttpClient)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService retrofitService = retrofit.create(NetworkService.class);
        // Only result 0 counts as a successful registration. Other results and errors both call
        // onRegisterFail.
        disposeRequests.add(retrofitService.register(phone,code,passWord)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>()
                {
                    @Override
                    public void accept(RetrofitResultUtils loginResult) throws Exception
                    {
                        //resultCode=0为注册成功
                        if(loginResult.getResult()==0)
                        {
                            viewRegister.onRegisterSuccess();
                        }
                        //resultCode为其他则注册失败
                        else
                        {
                            viewRegister.onRegisterFail();
                        }
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        //出现异常，注册失败
                        viewRegister.onRegisterFail();
                    }
                }));
    }

    public PreRegister(IViewRegister viewRegister)
    {
        this.viewRegister=viewRegister;
        app=XdshApplication.getInstance();
    }
    /**
     * Stops the countdown and pending requests so they cannot update the view after the presenter is destroyed.
     */
    @Override
    public void destroy()
    {
        if(disposeCountdown!=null)
        {
            disposeCountdown.dispose();
            disposeCountdown=null;
        }
        disposeRequests.clear();
    }

    @Override
    public void initial()
    {

    }


}
