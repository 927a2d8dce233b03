/*
 * Logs activity and permission results passed in from the Unity side, and caches two lookups: an
 * upper-case country code and the first non-loopback local IP address. fetchCountryCode recomputes
 * and overwrites its cache on every call. prefetchClientIP reuses a non-empty cache unless asked
 * to refresh.
 */
package com.unity3d.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * 活动结果转发，以及国家码、本机 IP 的缓存。
 */
public class SFSdkUtilsAndroid {
    private static final String TAG = "SFSdkUtilsAndroid";

    /**
     * Cached results; empty until the first lookup.
     */
    private static String sCountryCode = "";
    private static String sClientIP = "";

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
    }

    /** 国家码：SIM 卡，其次网络，最后系统地区 */
    public static String fetchCountryCode() {
        String code = "";
        // With no Unity activity yet there is no TelephonyManager, so only the system locale is
        // used.
        Activity activity = UnityPlayer.currentActivity;
        TelephonyManager tm = activity == null ? null
                : (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            code = tm.getSimCountryIso();
            if (TextUtils.isEmpty(code)) code = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(code)) code = Locale.getDefault().getCountry();
        // Upper-casing with Locale.US keeps the result independent of the device language, so "cn"
        // becomes "CN"; a null code becomes an empty string.
        sCountryCode = code == null ? "" : code.toUpperCase(Locale.US);
        Log.d(TAG, "fetchCountryCode: " + sCountryCode);
        return sCountryCode;
    }

    /** 本机非回环 IP；已缓存且 refresh 为 false 时直接返回 */
    public static String prefetchClientIP(boolean refresh) {
        // An empty cache counts as unset, so a lookup that found nothing is retried on the next
        // call.
        if (!refresh && !TextUtils.isEmpty(sClientIP)) return sClientIP;
        String ip = "";
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Keeps the first non-loopback address in enumeration order, which may be IPv4
                    // or IPv6; later addresses are ignored once one is set.
                    if (!address.isLoopbackAddress() && ip.isEmpty()) ip = address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // Any failure keeps whatever was found before it, possibly an empty string, which is
            // then cached.
            Log.w(TAG, "prefetchClientIP: " + e.getMessage());
        }
        sClientIP = ip;
        Log.d(TAG, "prefetchClientIP: " + sClientIP);
        return sClientIP;
    }
}
