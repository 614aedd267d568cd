/*
 * Checks for Bluetooth on launch and switches it on if it is off, then re-posts a main-thread
 * runnable once a second until BluetoothManager reports its first update. At that point it either
 * opens the server's web GUI in a viewing activity or shows a message box saying why it can't.
 * onDestroy sets hasExited and removes any pending retry, so neither the polling nor the runnable
 * outlives the activity.
 */
package com.zalsalin.cinemaservercontrol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MainActivity extends Activity {
    /** Read by BluetoothManager's polling thread, which ends once it is set. */
    public volatile boolean hasExited = false;
    private MessageBox messageBox;
    private BluetoothManager bluetoothManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    /** Waits on the main thread for the first poll, then opens the web GUI or says why it can't. */
    private Runnable run_openWebGUI = new Runnable() {
        @Override
        public void run() {
            // Deciding before the first update would rest on state that no poll has filled in yet.
            if(!bluetoothManager.hasUpdated()) {
                handler.postDelayed(this, 1000);
                return;
            }
            if(bluetoothManager.isConnectedToServer()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bluetoothManager.getServerWebGUIURL())));
            }else if(!bluetoothManager.isBluetoothNetworkConnected()) {
                messageBox.show(R.string.msg_title_info, R.string.msg_connect_bluetooth_network, MessageBox.ICON_INFO);
            }else {
                messageBox.show(R.string.msg_title_error, R.string.msg_server_not_answering, MessageBox.ICON_ERROR);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageBox = new MessageBox(this);
        bluetoothManager = new BluetoothManager(this);
        if(!bluetoothManager.isBluetoothAvailable()) {
            messageBox.show(R.string.msg_title_error, R.string.msg_bluetooth_not_available, MessageBox.ICON_ERROR);
            // Returning here skips posting the runnable, so only the error box is shown.
            return;
        }
        if(!bluetoothManager.isBluetoothEnabled()) bluetoothManager.enableBluetooth();
        handler.post(run_openWebGUI);
    }
    @Override
    protected void onDestroy() {
        hasExited = true;
        // Without this, a queued retry could start an activity or show a dialog on a destroyed
        // activity.
        handler.removeCallbacks(run_openWebGUI);
        super.onDestroy();
    }
}
