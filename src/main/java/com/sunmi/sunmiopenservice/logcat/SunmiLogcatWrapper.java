/*
 * Binds to a logcat service in another package over AIDL, then streams the log lines that service
 * serves on a local TCP socket to a caller-supplied callback. Binding is asynchronous:
 * logcatService is set only when onServiceConnected runs and is cleared on disconnect, so
 * isConnected tells when the remote calls can be used. startLogcat first asks the service for
 * permission, then starts a background thread that connects and reads lines. That thread shares
 * the client, bufferedReader and stopLogcat fields with stopLogcat, which the caller's thread runs
 * to end the stream. onDestroy unbinds with the same connection object.
 */
package com.sunmi.sunmiopenservice.logcat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.sunmi.sunmiopenservice.ILogcatServiceInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Objects;

public class SunmiLogcatWrapper {
    private final static String TAG = "SunmiLogcatWrapper";
    private static final String PACKAGE_NAME = "com.sunmi.sunmiopenservice";
    private static final String CLASS_NAME = "com.sunmi.sunmiopenservice.logcat.LogcatService";
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every remote call
     * checks it first.
     */
    private ILogcatServiceInterface logcatService;

    public void onCreate(Context context) {
        bindLogcatService(context);
    }

    private void bindLogcatService(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_NAME, CLASS_NAME));
        // BIND_AUTO_CREATE starts the service if it is not already running; this call returns
        // before the connection exists.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "===onServiceConnected===");
            // asInterface wraps the binder in a proxy so the AIDL methods can be called on it.
            logcatService = ILogcatServiceInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "===onServiceDisconnected===");
            logcatService = null;
        }
    };

    public boolean isConnected() {
        return logcatService != null;
    }

    /**
     * 是否允许获取系统日志
     *
     * @throws RemoteException
     */
    private boolean isAllowGetSystemLog() throws RemoteException {
        // Calling before the binding completes throws NullPointerException with this message
        // instead of reaching the service.
        Objects.requireNonNull(logcatService, "need onCreate before");
        return logcatService.isAllowGetSystemLog();
    }

    /**
     * 执行 logcat 系统日志查询命令
     *
     * @param command logcat 命令
     * @throws RemoteException
     */
    public int logcat(String command) throws RemoteException {
        Objects.requireNonNull(logcatService, "need onCreate before");
        return logcatService.logcat(command);
    }

    /**
     * 根据包名获取进程 pid
     *
     * @param packageName 包名
     * @return 进程 pid
     * @throws RemoteException
     */
    public int getPidByName(String packageName) throws RemoteException {
        Objects.requireNonNull(logcatService, "need onCreate before");
        return logcatService.getPidByName(packageName);
    }

    private Socket client;
    private BufferedReader bufferedReader;
    /**
     * Volatile so the reader thread's loops see a stop request made from another thread.
     */
    private volatile boolean stopLogcat = false;

    /**
     * 开始 logcat 日志输出
     *
     * @throws RemoteException
     */
    public void startLogcat(SunmiSocketCallback socketCallback, long reDelay) throws RemoteException {
        // A refusal is reported as SecurityException, and no thread or socket is started.
        if (!isAllowGetSystemLog()) {
            throw new SecurityException("Permission Deny");
        }
        connectServerSocket(socketCallback, reDelay);
    }

    /**
     * 连接本地 socket 服务
     */
    private void connectServerSocket(SunmiSocketCallback socketCallback, long reDelay) {
        // Cleared on each start so that a stream stopped earlier can be started again.
        stopLogcat = false;
        new Thread() {
            @Override
            public void run() {
                Socket socket = null;
                // Retries until port 8188 on localhost accepts or stopLogcat() is called. Each
                // failure reports the error, waits reDelay milliseconds, then reports the retry.
                while (socket == null) {
                    if (stopLogcat) {
                        return;
                    }
                    try {
                        socket = new Socket("localhost", 8188);
                        client = socket;
                        socketCallback.onConnectSuccess();
                    } catch (IOException e) {
                        socketCallback.onConnectError(e);
                        // A reDelay of 0 makes the retries back-to-back, with onConnectRetry
                        // reported each time.
                        SystemClock.sleep(reDelay);
                        socketCallback.onConnectRetry();
                    }
                }
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!stopLogcat) {
                        // Blocks until a line arrives; null means the server closed the stream,
                        // which ends the loop without an error callback.
                        String message = bufferedReader.readLine();
                        if (message != null) {
                            socketCallback.onReceive(message);
                        } else {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A socket closed by stopLogcat during a blocked read can also end here, so
                    // the callback may see an error after a requested stop.
                    socketCallback.onReceiveError(e);
                } finally {
                    try {
                        // socket cannot be null here, because the connect loop exits only by
                        // returning early or by assigning it.
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }.start();
    }

    /**
     * 停止 logcat 日志查询
     */
    public void stopLogcat() {
        try {
            stopLogcat = true;
            // The socket is closed first: that ends a readLine() in progress, which holds the
            // lock that bufferedReader.close() waits for.
            if (client != null && !client.isClosed()) {
                // Shutting input down before close makes a blocked read on the reader thread
                // return.
                client.shutdownInput();
                client.close();
                client = null;
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy(Context context) {
        // Uses the same serviceConnection instance that was passed to bindService, as
        // unbindService requires.
        context.unbindService(serviceConnection);
    }


}
