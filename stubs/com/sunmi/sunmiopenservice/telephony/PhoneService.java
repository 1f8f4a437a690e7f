// Stand-in for the device's PhoneService, which is not rebuilt here: it answers the wrapper's
// bindService under Robolectric. It reads the SIMs that Android's SubscriptionManager holds.
package com.sunmi.sunmiopenservice.telephony;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.sunmi.sunmiopenservice.IPhoneServiceInterface;
import com.sunmi.sunmiopenservice.logcat.LogcatService;

import org.robolectric.RuntimeEnvironment;

public class PhoneService extends IPhoneServiceInterface.Stub {
    private int networkQueryCount;

    public static PhoneService install() {
        return LogcatService.install(new PhoneService());
    }

    @Override
    public String getFullIccSerialNumber(int slotId) {
        SubscriptionInfo info = RuntimeEnvironment.getApplication()
                .getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(slotId);
        return info == null ? null : info.getIccId();
    }

    @Override
    public void startNetworkQuery() {
        networkQueryCount++;
    }

    public int getNetworkQueryCount() {
        return networkQueryCount;
    }
}
