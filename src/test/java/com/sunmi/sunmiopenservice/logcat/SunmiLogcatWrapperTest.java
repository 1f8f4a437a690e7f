/*
 * Tests SunmiLogcatWrapper against the LogcatService installed before each test, with the test
 * itself serving as the stream callback. Every callback becomes a string on one blocking queue, so
 * tests wait for events in order with await. The connect callbacks also record the reader thread,
 * so tests can join it and check that it ends. After each test the service is closed and streaming
 * is stopped.
 */
package com.sunmi.sunmiopenservice.logcat;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SunmiLogcatWrapperTest implements SunmiSocketCallback {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SunmiLogcatWrapper wrapper = new SunmiLogcatWrapper();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private LogcatService service;
    private Thread reader;

    /**
     * Connect callbacks run on the thread that reads the stream, so recording it here lets tests
     * join that thread later.
     */
    public void onConnectSuccess() { reader = Thread.currentThread(); events.add("success"); }
    public void onConnectError(IOException e) { reader = Thread.currentThread(); events.add("error"); }
    public void onConnectRetry() { events.add("retry"); }
    public void onReceive(String message) { events.add(message); }
    public void onReceiveError(IOException e) { events.add("receive error"); }

    @Before
    public void bind() {
        service = LogcatService.install();
        wrapper.onCreate(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() throws IOException {
        service.close();
        wrapper.stopLogcat();
    }

    /**
     * Discards events until the wanted one arrives, and fails if any single poll waits ten seconds
     * for nothing. Starting from the empty string makes the loop poll at least once.
     */
    private void await(String event) throws InterruptedException {
        for (String next = ""; !event.equals(next); ) {
            next = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + event, next);
        }
    }

    @Test
    public void bindsAndUnbinds() {
        assertTrue(wrapper.isConnected());
        wrapper.onDestroy(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wrapper.isConnected());
    }

    @Test
    public void queriesTheLog() throws Exception {
        Log.i("Shop", "paid 12.50");
        // The service answers a query with the number of recorded log entries, so the wrapper must
        // pass that count through unchanged.
        assertEquals(ShadowLog.getLogs().size(), wrapper.logcat("-d"));
    }

    @Test
    public void findsThePidOfARunningProcessOnly() throws Exception {
        // Only one process is running, so any other name must give -1.
        shadowOf(context.getSystemService(ActivityManager.class))
                .setProcesses(List.of(new RunningAppProcessInfo("uni.td365ManagementShop", 4321, null)));
        assertEquals(4321, wrapper.getPidByName("uni.td365ManagementShop"));
        assertEquals(-1, wrapper.getPidByName("com.example.absent"));
    }

    @Test
    public void streamsLogLinesUntilStoppedThenStreamsAgain() throws Exception {
        Log.i("Shop", "paid 12.50");
        // Opens the log port before streaming, so the first connect succeeds.
        wrapper.logcat("");
        wrapper.startLogcat(this, 100);
        await("success");
        await("I/Shop: paid 12.50");
        Thread.sleep(200); // the reader now waits in readLine()
        // Stopping runs on its own thread, so a stop that blocks behind the waiting reader fails
        // the assertion below instead of hanging the test.
        Thread stop = new Thread(wrapper::stopLogcat);
        stop.start();
        stop.join(5000);
        assertFalse("stopLogcat() hangs", stop.isAlive());
        // This is logged after the first stream, so receiving it proves that the second start
        // opened a new connection.
        Log.w("Shop", "refund 2.00");
        wrapper.startLogcat(this, 100);
        await("W/Shop: refund 2.00");
        // Closing the service closes the client sockets, which ends the stream; the reader thread
        // must then finish rather than keep reading.
        service.close();
        reader.join(5000);
        assertFalse("reads on after the stream ends", reader.isAlive());
    }

    @Test
    public void callsBeforeConnectingThrow() {
        SunmiLogcatWrapper unbound = new SunmiLogcatWrapper();
        // An unbound wrapper rejects calls with this message instead of reaching a service.
        assertEquals("need onCreate before",
                assertThrows(NullPointerException.class, () -> unbound.logcat("")).getMessage());
        assertThrows(NullPointerException.class, () -> unbound.startLogcat(this, 1));
    }

    @Test
    public void deniedLogAccessRefusesToStartWithoutConnecting() throws Exception {
        // With log access denied, startLogcat must throw before any connect attempt, so no
        // callback may arrive.
        service.setAllowGetSystemLog(false);
        assertEquals("Permission Deny",
                assertThrows(SecurityException.class, () -> wrapper.startLogcat(this, 1)).getMessage());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void retriesUntilStoppedOrThePortOpens() throws Exception {
        // Nothing has called logcat yet, so the port is closed: the first connect fails and a
        // retry follows.
        wrapper.startLogcat(this, 100);
        assertEquals("error", events.poll(10, TimeUnit.SECONDS));
        assertEquals("retry", events.poll(10, TimeUnit.SECONDS));
        wrapper.stopLogcat();
        reader.join(5000);
        assertFalse("retries after stopLogcat()", reader.isAlive());
        // After the restart, the later logcat call opens the port, so a retry can connect.
        wrapper.startLogcat(this, 100);
        wrapper.logcat("");
        await("success");
    }
}
