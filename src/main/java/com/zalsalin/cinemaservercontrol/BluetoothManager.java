/*
 * Polls, on a background thread started by the constructor, whether the cinema server's web page
 * answers and whether the active network is a Bluetooth link. Each pass writes three volatile
 * flags that the getters read from any thread. hasUpdated turns true after the first pass, so
 * callers can tell the initial false values from measured ones. Polling ends once the activity's
 * hasExited becomes true.
 */
package com.zalsalin.cinemaservercontrol;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class BluetoothManager {
    public static final String IP_SERVER = "203.0.113.6";
    private MainActivity activity;
    private volatile Boolean hasUpdated;
    private volatile Boolean isConnectedToServer;
    private volatile Boolean isBluetoothNetworkConnected;
    private BluetoothAdapter bluetoothAdapter;
    private Runnable run_checkServerConnection = new Runnable() {
        @Override
        public void run() {
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each pass blocks on the HTTP probe and then pauses with Functions.sleep(1000), so
            // the flags can lag the real state.
            while(!activity.hasExited) {
                isConnectedToServer = isServerWebAccessConnected();
                NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
                // A null netInfo, meaning no active network, yields false, as does any active
                // network that is not of Bluetooth type.
                isBluetoothNetworkConnected = netInfo != null && netInfo.isConnectedOrConnecting() && netInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH;
                hasUpdated = true;
                Functions.sleep(1000);
            }
        }
    };
    public BluetoothManager(MainActivity a) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        activity = a;
        hasUpdated = false;
        isConnectedToServer = false;
        isBluetoothNetworkConnected = false;

        new Thread(run_checkServerConnection).start();
    }
    public String getServerWebGUIURL(){
        // The host comes from the system property cinemaserver.ip when it is set, otherwise from
        // IP_SERVER, and the URL always ends in a slash.
        return "http://" + System.getProperty("cinemaserver.ip", IP_SERVER) + "/";
    }
    private Boolean isServerWebAccessConnected(){
        try {
            URL url = new URL(getServerWebGUIURL());
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setUseCaches(false);
            urlc.connect();
            // Only status 200 counts as connected. Any other status, including a redirect, and any
            // exception, such as a refused connection, gives false.
            int responseCode = urlc.getResponseCode();
            urlc.disconnect();
            return (responseCode == HttpURLConnection.HTTP_OK);
        }catch(Exception e) {
            return false;
        }
    }
    public Boolean hasUpdated(){
        return hasUpdated;
    }
    public Boolean isBluetoothAvailable(){
        return bluetoothAdapter != null;
    }
    public Boolean isBluetoothEnabled(){
        if(bluetoothAdapter == null) return false; // bluetooth is not available
        return bluetoothAdapter.isEnabled();
    }
    public Boolean isBluetoothNetworkConnected(){
        return isBluetoothNetworkConnected;
    }
    public Boolean isConnectedToServer(){
        return isConnectedToServer;
    }
    public void enableBluetooth(){
        if(bluetoothAdapter == null) return; // bluetooth is not available
        bluetoothAdapter.enable();
    }
}
