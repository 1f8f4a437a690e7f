// Stand-in for the device's PhoneService, which is not rebuilt here: it answers the wrapper's
// bindService under Robolectric. It reads the SIMs that Android's SubscriptionManager holds.
package com.sunmi.sunmiopenservice.telephony;

import android.content.ComponentName;
import android.content.Intent;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.sunmi.sunmiopenservice.IPhoneServiceInterface;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class PhoneService extends IPhoneServiceInterface.Stub {
    private int networkQueryCount;

    public static PhoneService install() {
        PhoneService service = new PhoneService();
        Intent intent = new Intent().setComponent(
                new ComponentName("com.sunmi.sunmiopenservice", PhoneService.class.getName()));
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service);
        return service;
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
