/*
 * Tracks whether the device is on Wi-Fi, mobile data or offline, and tells registered observers
 * when a connectivity broadcast arrives. The singleton constructor registers a receiver for
 * CONNECTIVITY_ACTION on the application and then reads the current state once through
 * initialState, so getCurrentState has a value before any broadcast. The receiver rewrites
 * currentState and isNetworkConnected and then calls onWifiConnect, onGPRSConnect or onDisconnect
 * on every observer. destroy unregisters the receiver and clears the singleton, so the next
 * getInstance registers a new one.
 */
package com.cytatro.Share.NetWork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cytatro.Share.XdshApplication;

import java.util.HashSet;
import java.util.Set;

public class NetworkState implements NetChangeObservable {
    static String TAG="NetworkState";
    XdshApplication app;
    /**
     * Written by initialState and the receiver and read through the getters; the public setters
     * let other code overwrite them until the next broadcast changes them again.
     */
    boolean isNetworkConnected;
    NetworkStates currentState;
    Set<NetChangeObserver> observers;// 要更新的对象集合
    private static NetworkState instance;
    private NetworkState(){
        // The receiver is registered on the application, not an activity, and stays registered
        // until destroy.
        app=XdshApplication.getInstance();
        Log.i(TAG,"before registerReceiver brNetworkChange");
        // 注册广播接收者
        app.registerReceiver(brNetworkChange, getFilter());
        Log.i(TAG,"after registerReceiver brNetworkChange");
        observers = new HashSet<NetChangeObserver>();
        initialState();
    }

    /**
     * Logs on every call; the double-checked lock keeps to one instance, and so one receiver
     * registration, until destroy.
     */
    public  static  NetworkState getInstance(){
        if(instance==null){
            Log.i(TAG,"instance is null");
            synchronized (NetworkState.class){
                if(instance==null){
                    instance=new NetworkState();
                }
            }
        }else{
            Log.i(TAG,"instance is not null");
        }
        return instance;
    }
    /**
     * 网络状态
     */
    public enum NetworkStates{
        /**
         * INVALID means no ConnectivityManager was returned, NOT_CONNECT means no usable
         * connection, and WIFI and GPRS name the connected transport.
         */
        INVALID,NOT_CONNECT,WIFI,GPRS;
    }
    /**
     * 获取当前网络状态
     */
    private void initialState(){
        ConnectivityManager connManager = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Only fields are set here and no observer is notified, since the observer set is still
        // empty during construction.
        if(connManager==null){
            currentState=NetworkStates.INVALID;
            isNetworkConnected=false;

        }else{
            // get active network info
            NetworkInfo info = connManager.getActiveNetworkInfo(); // if we have connection
            if(info!=null){
                if(info.isAvailable()){
                    NetworkInfo gprs = connManager.getNetworkInfo(
                            ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = connManager.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI);
                    // 没有对应网络类型的设备上 getNetworkInfo 返回 null
                    NetworkInfo.State gprsState = gprs == null ? null : gprs.getState();
                    NetworkInfo.State wifiState = wifi == null ? null : wifi.getState();
                    // Wi-Fi is checked before mobile, so a device with both connected starts as
                    // WIFI; any other connected transport, such as Ethernet, ends as NOT_CONNECT.
                    if(wifiState==NetworkInfo.State.CONNECTED){ // wifi
                        currentState=NetworkStates.WIFI;
                        isNetworkConnected=true;
                    }else  if (gprsState == NetworkInfo.State.CONNECTED){
                        currentState=NetworkStates.GPRS;
                        isNetworkConnected=true;
                    }else{
                        currentState=NetworkStates.NOT_CONNECT;
                        isNetworkConnected=false;
                    }
                }else{
                    currentState=NetworkStates.NOT_CONNECT;
                    isNetworkConnected=false;
                }

            }else{
                currentState=NetworkStates.NOT_CONNECT;
                isNetworkConnected=false;
            }
        }

    }

    public NetworkStates getCurrentState() {
        return currentState;
    }

    public void setCurrentState(NetworkStates currentState) {
        this.currentState = currentState;
    }

    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    public void setNetworkConnected(boolean isNetworkConnected) {
        this.isNetworkConnected = isNetworkConnected;
    }

    /**
     * 广播接收者
     */
    private BroadcastReceiver brNetworkChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent's extras are not read; state is recomputed from the active network. A
            // receiver registered without a handler runs on the main thread, so observers are
            // called there.
            ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Unlike the offline branches, INVALID notifies no observer.
            if (connectivityManager == null) {
                currentState = NetworkStates.INVALID;
                isNetworkConnected=false;
                return ;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                currentState = NetworkStates.NOT_CONNECT;
                isNetworkConnected=false;
                // Observers must not call addObserver or deleteObserver from inside a callback,
                // since changing the HashSet during this loop throws
                // ConcurrentModificationException.
                for (NetChangeObserver observer : observers) {
                    observer.onDisconnect();
                }
                return ;
            }
            Log.i(TAG,"NetworkInfo.State is "+networkInfo.getState());
            if(!networkInfo.isAvailable()){
                Log.i(TAG,"NetworkInfo is not isAvailable");
                currentState = NetworkStates.NOT_CONNECT;
                isNetworkConnected=false;
                for (NetChangeObserver observer : observers) {
                    observer.onDisconnect();
                }
                return ;
            }
            // 1. 判断是否连接到网络
            if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                // Uses the active network's own type, so with Wi-Fi and mobile both up the report
                // follows whichever the system made active; other types hit default and leave the
                // state unchanged.
                int networkType = networkInfo.getType();
                // 2. 判断是移动网络还是WIFI
                switch (networkType) {
                    case ConnectivityManager.TYPE_MOBILE:
                        Log.i(TAG,"currentState is GPRS");
                        currentState=NetworkStates.GPRS;
                        isNetworkConnected=true;
                        for (NetChangeObserver observer : observers) {
                            observer.onGPRSConnect();
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        Log.i(TAG,"currentState is WIFI");
                        currentState=NetworkStates.WIFI;
                        isNetworkConnected=true;
                        for (NetChangeObserver observer : observers) {
                            observer.onWifiConnect();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void addObserver(NetChangeObserver observer) {
        // Backed by a HashSet, so adding the same observer twice registers it once, and
        // notification order is unspecified.
        observers.add(observer);
    }

    @Override
    public void deleteObserver(NetChangeObserver observer) {
        // Removing an observer that was never added does nothing.
        observers.remove(observer);
    }

    /**
     * Calling destroy twice on the same object makes unregisterReceiver throw
     * IllegalArgumentException, because the receiver is no longer registered.
     */
    public void destroy(){
        app.unregisterReceiver(brNetworkChange);
        instance=null;
        Log.i(TAG,"unregisterReceiver brNetworkChange");
    }
    private IntentFilter getFilter(){
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is watched; the system broadcasts it when the default network changes.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }
}
