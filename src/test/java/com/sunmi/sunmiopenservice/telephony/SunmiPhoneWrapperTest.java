/*
 * Tests SunmiPhoneWrapper against the PhoneService installed before each test: binding and
 * unbinding, reading a slot's ICCID from the SubscriptionManager, and forwarding a network query.
 * Before every test, the main looper is idled after onCreate so that the binding completes.
 */
package com.sunmi.sunmiopenservice.telephony;

import android.content.Context;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SunmiPhoneWrapperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SunmiPhoneWrapper wrapper = new SunmiPhoneWrapper();
    private PhoneService service;

    @Before
    public void bind() {
        service = PhoneService.install();
        wrapper.onCreate(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindsAndUnbindsThenCallsThrow() {
        assertTrue(wrapper.isConnected());
        wrapper.onDestroy(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wrapper.isConnected());
        // After onDestroy, calls fail with the same message as on a wrapper that was never bound.
        assertEquals("need onCreate before",
                assertThrows(NullPointerException.class, wrapper::startNetworkQuery).getMessage());
    }

    @Test
    public void readsTheIccidOfASlot() throws Exception {
        // Only slot 0 holds a SIM, so slot 1 must give null.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setIccId("89860012345678901234").buildSubscriptionInfo());
        assertEquals("89860012345678901234", wrapper.getFullIccSerialNumber(0));
        assertNull(wrapper.getFullIccSerialNumber(1));
    }

    @Test
    public void startsANetworkQuery() throws Exception {
        wrapper.startNetworkQuery();
        // The service counts its calls, which proves that exactly one query reached it.
        assertEquals(1, service.getNetworkQueryCount());
    }
}
