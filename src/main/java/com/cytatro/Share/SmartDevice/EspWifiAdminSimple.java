/*
 * Singleton that reads the current Wi-Fi connection through the application context. It reports
 * connection state, SSID, BSSID, this device's IP, a router address derived from that IP, and the
 * connected access point's frequency from scan results. Every query first checks isWifiConnected
 * and returns null or -1 when Wi-Fi is not connected, so callers must handle those values. It also
 * holds the fixed port 9000, which getPort returns.
 */
package com.cytatro.Share.SmartDevice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.cytatro.Share.XdshApplication;

import java.util.List;

public class EspWifiAdminSimple{
    private final int port=9000;
    private static EspWifiAdminSimple instance;
    XdshApplication application;
    private EspWifiAdminSimple() {
        application=XdshApplication.getInstance();
    }

    public static EspWifiAdminSimple getInstance() {
        if(instance==null){
            synchronized (EspWifiAdminSimple.class){
                if(instance==null){
                    instance=new EspWifiAdminSimple();
                }
            }
        }
        return instance;
    }

    public String  getWifiConnectedSsid() {
        if (!isWifiConnected()) {
            return null;
        }

        WifiInfo connectionInfo = getConnectionInfo();
        if (connectionInfo == null) {
            return null;
        }
        String ssid = null;
        // From API 27 on, the SSID is taken from the configured network whose ID matches the
        // connection's network ID, and null is returned if none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WifiManager wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks == null) {
                return null;
            }
            int netId = connectionInfo.getNetworkId();
            for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                if (wifiConfiguration.networkId == netId) {

                    ssid = wifiConfiguration.SSID;
                    // Drops the first and last characters, assumed to be quotes; an SSID shorter
                    // than 2 characters is kept as is, and if several configurations match, the
                    // last one wins.
                    if (ssid.length() >= 2) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                }
            }
        } else {
            int len = connectionInfo.getSSID().length();
            // On older releases the quotes are removed only when they are present at both ends.
            if (connectionInfo.getSSID().startsWith("\"") && connectionInfo.getSSID().endsWith("\"")) {
                ssid = connectionInfo.getSSID().substring(1, len - 1);
            } else {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    public String getApIp(){
        if(!isWifiConnected())
            return null;
        String ip=getSelfIp();
        if(ip==null)
            return null;
        String[] ipLegs=ip.split("\\.");
        ipLegs[3]="1";
        String routerIp=ipLegs[0]+"."+ipLegs[1]+"."+ipLegs[2]+".1";
        Log.e("MacAddressUtils", "Router ip:" + routerIp);
        return routerIp;
    }
    public String getSelfIp(){
        if(!isWifiConnected())
            return null;
        WifiInfo connectionInfo=getConnectionInfo();
        if(connectionInfo==null)
            return null;
        return intToIpAddress(connectionInfo.getIpAddress());
    }

    public String getWifiConnectedBssid() {
        if (!isWifiConnected()) {
            return null;
        }

        WifiInfo connectionInfo = getConnectionInfo();
        if (connectionInfo == null) {
            return null;
        }

        return connectionInfo.getBSSID();
    }

    private WifiInfo getConnectionInfo() {
        if (!isWifiConnected()) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

        return wifiManager.getConnectionInfo();
    }

    /**
     * Returns the frequency field of the scan result whose BSSID and SSID match the connection,
     * not a channel number. It returns -1 when Wi-Fi is disconnected, the manager or connection
     * info is missing, or no scan result matches.
     */
    public int getChannel() {
        if (!isWifiConnected()) {
            return -1;
        }

        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return -1;
        }

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            return -1;
        }

        List<ScanResult> scanResultList = wifiManager.getScanResults();
        for (ScanResult scanResult : scanResultList) {
            if (scanResult.BSSID.equalsIgnoreCase(connectionInfo.getBSSID())
                    && scanResult.SSID.equalsIgnoreCase(connectionInfo.getSSID().substring(1, connectionInfo.getSSID().length() - 1))) {
                return scanResult.frequency;
            }
        }

        return -1;
    }

    /**
     * Returns false when the system has no Wi-Fi NetworkInfo.
     */
    public boolean isWifiConnected() {
        NetworkInfo networkInfo = getWifiNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    private NetworkInfo getWifiNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }
    /**
     * Reads the low byte first, so 0x0104A8C0 gives 192.168.4.1.
     */
    private String intToIpAddress(long ip){
        return new StringBuffer().append(ip&0xff).append(".").append((ip>>8)&0xff).append(".").
                append((ip>>16)&0xff).append(".").append((ip>>24)&0xff).toString();
    }
    public int getPort(){
        return port;
    }

}
