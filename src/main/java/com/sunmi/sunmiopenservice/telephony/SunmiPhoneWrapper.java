/*
 * Binds to a telephony service in another package and forwards two calls to it: reading the full
 * ICCID of the SIM in a given slot and starting a network query. The binding completes
 * asynchronously, so phoneService stays null until onServiceConnected runs and is cleared again on
 * disconnect. Callers can poll isConnected, because either remote call made before the connection
 * exists throws NullPointerException. onDestroy unbinds with the same connection object.
 */
package com.sunmi.sunmiopenservice.telephony;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sunmi.sunmiopenservice.IPhoneServiceInterface;

import java.util.Objects;

/**
 * 用于连接商米平台相关服务的封装类
 */
public class SunmiPhoneWrapper {
    private final static String TAG = "SunmiPhoneWrapper";
    private static final String CLASS_NAME = "com.sunmi.sunmiopenservice.telephony.PhoneService";
    private IPhoneServiceInterface phoneService;

    public void onCreate(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.sunmi.sunmiopenservice", CLASS_NAME));
        // BIND_AUTO_CREATE starts the service if needed; the proxy arrives later through
        // serviceConnection.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "===onServiceConnected===");
            phoneService = IPhoneServiceInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "===onServiceDisconnected===");
            phoneService = null;
        }
    };

    public boolean isConnected() {
        return phoneService != null;
    }

    public void onDestroy(Context context) {
        context.unbindService(serviceConnection);
    }

    /**
     * 获取SIM卡的串号(ICCID)
     *
     * @param slotId SIM卡的卡槽
     * @throws RemoteException
     */
    public String getFullIccSerialNumber(int slotId) throws RemoteException {
        // Fails with NullPointerException and this message until the service is connected; remote
        // failures surface as RemoteException.
        Objects.requireNonNull(phoneService, "need onCreate before");
        return phoneService.getFullIccSerialNumber(slotId);
    }

    /**
     * 开始网络查询
     *
     * @throws RemoteException
     */
    public void startNetworkQuery() throws RemoteException {
        Objects.requireNonNull(phoneService, "need onCreate before");
        phoneService.startNetworkQuery();
    }

}
