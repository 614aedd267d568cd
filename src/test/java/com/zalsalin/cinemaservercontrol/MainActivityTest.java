/*
 * Drives MainActivity through Robolectric against a loopback HttpServer whose status code each
 * test can change, passing its address through the cinemaserver.ip system property. Each test
 * picks the active network type, launches, and then checks either the started intent or the latest
 * dialog. launch advances the main looper until the retry runnable stops rescheduling itself.
 * asked counts requests so destroyEndsPolling can see that polling stops.
 */
package com.zalsalin.cinemaservercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.time.Duration;

/** Starts the app as Android would, against a loopback HTTP server standing in for the cinema server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer server;
    /**
     * It is volatile because the handler reads it on the server's thread while the test thread
     * writes it.
     */
    volatile int code = 200;
    /**
     * The server's thread increments it and the test thread reads it.
     */
    volatile int asked;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked++;
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        // startOpensServerWebGUI expects the opened URL to carry this address, so the property
        // must be set before any launch.
        System.setProperty("cinemaserver.ip", "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Destroying first sets hasExited, so polling stops before the server goes away.
        if (controller != null) controller.destroy();
        server.stop(0);
        System.clearProperty("cinemaserver.ip");
    }

    /** Makes the active network one of {@code type}, or none when type is -1. */
    static void setActiveNetwork(int type) {
        ConnectivityManager connMgr = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connMgr).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Launches MainActivity and runs the main looper until it no longer waits for the first poll. */
    MainActivity launch() throws InterruptedException {
        if (controller != null) controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each round sleeps 50 ms of real time so the background poll can progress, then moves the
        // fake clock 1 s to run the posted retry. It stops once nothing is scheduled or after 200
        // rounds, about 10 s. For example, if the poll finishes during round 3, round 4 runs the
        // final decision and nothing is rescheduled.
        for (int i = 0; i < 200 && !looper.getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(50);
            looper.idleFor(Duration.ofSeconds(1));
        }
        return controller.get();
    }

    /** Launches on a network of {@code type} (-1: none), checks that no page is opened, returns the box's message. */
    CharSequence launchShowingBox(int type) throws InterruptedException {
        setActiveNetwork(type);
        // This stops the dialog from an earlier launch in the same test from being read.
        ShadowAlertDialog.reset();
        assertNull(shadowOf(launch()).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void startOpensServerWebGUI() throws Exception {
        setActiveNetwork(ConnectivityManager.TYPE_BLUETOOTH);
        // Disabling first lets the test check that onCreate switches Bluetooth back on.
        BluetoothAdapter.getDefaultAdapter().disable();

        MainActivity activity = launch();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/", intent.getDataString());
    }

    @Test
    public void noAdapterSaysBluetoothIsNotAvailable() throws Exception {
        // With no adapter, onCreate returns before posting the runnable, so launch's loop ends at
        // once.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Bluetooth is not available", launchShowingBox(ConnectivityManager.TYPE_BLUETOOTH));
        assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    /** Only HTTP 200 counts, and only a Bluetooth network: off it (none, Wi-Fi) an info box, on it an error box. */
    @Test
    public void withoutServerAnswerShowsWhy() throws Exception {
        // A 404 shows that a non-200 answer counts as no server.
        code = 404;
        String join = "Please connect to the cinema server's Bluetooth network.";
        assertEquals(join, launchShowingBox(-1));
        assertEquals(join, launchShowingBox(ConnectivityManager.TYPE_WIFI));
        assertEquals("The cinema server does not answer.", launchShowingBox(ConnectivityManager.TYPE_BLUETOOTH));
        // A stopped server covers a refused connection, which must give the same message as the
        // 404.
        server.stop(0);
        assertEquals("The cinema server does not answer.", launchShowingBox(ConnectivityManager.TYPE_BLUETOOTH));
    }

    @Test
    public void messageBoxShowsErrorAndOkDismissesIt() throws Exception {
        new MessageBox(launch()).show("Title", "Text", MessageBox.ICON_ERROR);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Text", shadowOf(dialog).getMessage());
        // ICON_ERROR is expected to show the platform alert icon.
        assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(dialog).getIconId());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This runs the dismissal queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void destroyEndsPolling() throws Exception {
        launch();
        controller.destroy();
        // Clearing it stops tearDown from destroying the activity a second time.
        controller = null;
        // The first wait lets any request already in flight finish. Any request counted during the
        // second wait would mean polling outlived destroy.
        Thread.sleep(1500);
        int before = asked;
        Thread.sleep(2500);
        assertEquals(before, asked);
    }
}
