// Stand-in for the device's LogcatService, which is not rebuilt here: it answers the wrapper's
// bindService under Robolectric. Its system log is what android.util.Log recorded in this process.
package com.sunmi.sunmiopenservice.logcat;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import com.sunmi.sunmiopenservice.ILogcatServiceInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class LogcatService extends ILogcatServiceInterface.Stub {
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private boolean allowGetSystemLog = true;
    private ServerSocket server;

    public static LogcatService install() {
        return install(new LogcatService());
    }

    // Serves a stand-in under its own class name, as the device's service app does.
    public static <T extends Binder> T install(T service) {
        Intent intent = new Intent().setComponent(
                new ComponentName("com.sunmi.sunmiopenservice", service.getClass().getName()));
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service);
        return service;
    }

    public void setAllowGetSystemLog(boolean allow) {
        allowGetSystemLog = allow;
    }

    @Override
    public boolean isAllowGetSystemLog() {
        return allowGetSystemLog;
    }

    @Override
    public synchronized int logcat(String command) {
        if (server == null) {
            try {
                server = new ServerSocket(8188, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            new Thread(this::serve).start();
        }
        return ShadowLog.getLogs().size();
    }

    // Writes the recorded entries, in logcat's brief form, to each client.
    private void serve() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
                }
            }
        } catch (IOException closed) {
        }
    }

    @Override
    public int getPidByName(String packageName) {
        return RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)
                .getRunningAppProcesses().stream().filter(process -> process.processName.equals(packageName))
                .mapToInt(process -> process.pid).findFirst().orElse(-1);
    }

    public synchronized void close() throws IOException {
        if (server != null) {
            server.close();
        }
        for (Socket client : clients) {
            client.close();
        }
    }
}
