/*
 * Runs both wrappers under Robolectric as an app would. It installs the two services, puts a SIM
 * in slot 0, binds both wrappers, reads the ICCID and a pid, then queries and streams the log
 * until its own line comes back, and finally unbinds. onCreate must come before any query, and the
 * main looper must be idled so the bindings complete. The log query runs before startLogcat
 * because it opens the port that the stream connects to.
 */
import android.content.Context;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.sunmi.sunmiopenservice.logcat.LogcatService;
import com.sunmi.sunmiopenservice.logcat.SunmiLogcatWrapper;
import com.sunmi.sunmiopenservice.logcat.SunmiSocketCallback;
import com.sunmi.sunmiopenservice.telephony.PhoneService;
import com.sunmi.sunmiopenservice.telephony.SunmiPhoneWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Uses both wrappers as an app would. Run with: mvn -q test -Dtest=SunmiExample */
@RunWith(RobolectricTestRunner.class)
public class SunmiExample {
    @Test
    public void run() throws Exception {
        LogcatService logcatService = LogcatService.install();
        PhoneService.install();
        Context context = RuntimeEnvironment.getApplication();
        // One active subscription sits in slot 0, so getFullIccSerialNumber(0) returns this ICCID.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder
                .newBuilder().setId(1).setSimSlotIndex(0).setIccId("89860012345678901234").buildSubscriptionInfo());
        SunmiLogcatWrapper logcat = new SunmiLogcatWrapper();
        SunmiPhoneWrapper phone = new SunmiPhoneWrapper();
        logcat.onCreate(context);
        phone.onCreate(context);
        // Robolectric delivers the binding replies on the main looper, so both wrappers are
        // connected only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ICCID of slot 0: " + phone.getFullIccSerialNumber(0));
        System.out.println("pid: " + logcat.getPidByName(context.getPackageName()));
        Log.i("SunmiExample", "hello");
        // Besides answering, this first query opens the log port, so the stream below can connect
        // on its first try.
        System.out.println("log query: " + logcat.logcat("-d"));
        CountDownLatch ownLine = new CountDownLatch(1);
        logcat.startLogcat(new SunmiSocketCallback() {
            public void onConnectSuccess() {}
            public void onConnectError(IOException e) {}
            public void onConnectRetry() {}
            public void onReceive(String message) {
                System.out.println("log: " + message);
                // Lines arrive as level letter, tag and message, so this is the line logged above.
                if (message.equals("I/SunmiExample: hello")) ownLine.countDown();
            }
            public void onReceiveError(IOException e) {}
        }, 1000);
        // The result of await is ignored: after ten seconds without the line, the example goes on
        // anyway.
        ownLine.await(10, TimeUnit.SECONDS);
        logcat.stopLogcat();
        phone.startNetworkQuery();
        logcat.onDestroy(context);
        phone.onDestroy(context);
        logcatService.close();
    }
}
