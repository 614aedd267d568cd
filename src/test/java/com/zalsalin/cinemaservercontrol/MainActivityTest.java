package com.zalsalin.cinemaservercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.time.Duration;

/** Starts the app as Android would, against a loopback HTTP server standing in for the cinema server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer server;
    ActivityController<MainActivity> controller;

    /** Starts a loopback server answering {@code code} at / and points the app at it. */
    void startServer(int code) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("cinemaserver.ip", "127.0.0.1:" + server.getAddress().getPort());
    }

    /** Makes the active network one of {@code type}, or none when type is -1. */
    static void setActiveNetwork(int type) {
        ConnectivityManager connMgr = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connMgr).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Launches MainActivity and runs the main looper until it no longer waits for the first poll. */
    MainActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200 && !looper.getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(50);
            looper.idleFor(Duration.ofSeconds(1));
        }
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (server != null) server.stop(0);
        System.clearProperty("cinemaserver.ip");
    }

    @Test
    public void startOpensServerWebGUI() throws Exception {
        startServer(200);
        setActiveNetwork(ConnectivityManager.TYPE_BLUETOOTH);
        BluetoothAdapter.getDefaultAdapter().disable();

        MainActivity activity = launch();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/", intent.getDataString());
    }
}
