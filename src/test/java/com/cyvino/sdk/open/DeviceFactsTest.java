/*
 * Checks, under Robolectric, what the SDK reads off the device: the device number gated on the
 * phone permission, the operator name from the SIM code, the OS, the resolution, the SDK version
 * and the network mode. It then checks toasts, the country code and the client IP. Each test reads
 * from a freshly built player activity and changes the shadowed telephony service between calls,
 * so the set-then-read order inside a test matters.
 */
package com.cyvino.sdk.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.unity3d.player.MyMainPlayerActivity;
import com.unity3d.sdk.SFSdkUtilsAndroid;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The SDK's device facts and toasts, and the country and IP that install caches. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own created, started and
     * resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();

    @Test
    public void deviceFactsComeFromTheDevice() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        QNUtilsFactory utils = QNUtilsFactory.getInstance(activity);

        // Without READ_PHONE_STATE the call returns the refusal text instead of an id and asks for
        // that permission, which the next line checks.
        assertEquals("获取设备IMEI失败：未获得授权", utils.getDeviceNo());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone).setDeviceId("860000000000001");
        assertEquals("860000000000001", utils.getDeviceNo());

        // A listed MCC-MNC code maps to its operator name, while an unlisted one such as 31026
        // gives the fallback text.
        shadowOf(phone).setSimOperator("46001");
        assertEquals("中国联通", utils.getNetOperator());
        shadowOf(phone).setSimOperator("31026");
        assertEquals("未知", utils.getNetOperator());

        assertEquals("Android15", utils.getOS());
        // Width and height are joined by "*", each a positive number with no leading zero, for
        // example 1080*1920.
        assertTrue(utils.getResolution().matches("[1-9][0-9]*\\*[1-9][0-9]*"));
        assertEquals("1.0.0", utils.getSDKVersion());
        assertFalse(utils.getNetMode().isEmpty());
    }

    @Test
    public void toastsShowTheLatestText() {
        ToastUtil.show(activity, "one");
        assertEquals("one", ShadowToast.getTextOfLatestToast());
        ToastUtil.show(activity, "two");
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        ToastUtil.showToastInThread(activity, "three");
        assertEquals("three", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countryComesFromSimThenNetworkThenLocale() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        Locale.setDefault(Locale.JAPAN);
        // Sources are ranked. With neither SIM nor network ISO set, the default locale's country
        // answers. A network ISO beats the locale, and a SIM ISO beats both. Codes come back
        // upper-cased, so "de" becomes "DE".
        assertEquals("JP", SFSdkUtilsAndroid.fetchCountryCode());
        shadowOf(phone).setNetworkCountryIso("de");
        assertEquals("DE", SFSdkUtilsAndroid.fetchCountryCode());
        shadowOf(phone).setSimCountryIso("fr");
        assertEquals("FR", SFSdkUtilsAndroid.fetchCountryCode());

        // Passing true fetches the address anew, and it must not be an IPv4 or IPv6 loopback
        // address. A later call with false returns the same cached value.
        String ip = SFSdkUtilsAndroid.prefetchClientIP(true);
        assertFalse(ip.startsWith("127.") || ip.equals("0:0:0:0:0:0:0:1"));
        assertEquals(ip, SFSdkUtilsAndroid.prefetchClientIP(false));
    }
}
