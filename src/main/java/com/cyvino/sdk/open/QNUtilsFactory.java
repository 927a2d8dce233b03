/*
 * Gathers device and environment facts as display strings: device identifier, network mode, SIM
 * operator, OS version, phone model, screen resolution and SDK version. getInstance keeps one
 * shared object but overwrites the static activity on every call, so each getter reads from
 * whichever activity was passed last. Getters that need the activity return a fallback value
 * (empty, the unknown text or 0*0) when none has been set. getDeviceNo may start a runtime
 * permission request as a side effect, and its result arrives later in the host activity.
 */
package com.cyvino.sdk.open;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvino.sdk.BuildConfig;

public class QNUtilsFactory {

    private static final String TAG = "QNSDK.Utils";

    /**
     * Shared by all getters; every getInstance call replaces it and nothing here clears it.
     */
    private static Activity activity;
    private static QNUtilsFactory instance;

    /**
     * Returns true only when READ_PHONE_STATE is already granted. Otherwise it starts the
     * asynchronous system request and returns false at once, so this call fails and a later call
     * can succeed once the user grants. The context is cast to Activity for the request.
     */
    private boolean checkReadPhoneStatePermission(Context context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, QNApiConstants.MCH_READ_PHONE_STATE_REQUEST_CODE);
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Creates the single instance on the first call; later calls only swap the activity.
     */
    public static QNUtilsFactory getInstance(Activity ac) {
        activity = ac;
        if (instance == null) {
            instance = new QNUtilsFactory();
        }
        return instance;
    }

    public String getDeviceNo() {
        if (activity == null) return "";
        // Without permission this returns a readable failure message instead of an identifier, so
        // a non-empty result is not always a device number.
        if (!checkReadPhoneStatePermission(activity)) {
            return "获取设备IMEI失败：未获得授权";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceNo = telephonyManager == null ? null : telephonyManager.getDeviceId();
            if (deviceNo == null) return "";
            return deviceNo;
        } catch (SecurityException e) {
            Log.w(TAG, "getDeviceNo: " + e.getMessage());
        }
        return "";
    }

    public String getNetMode() {
        if (activity == null) return "未知";
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return "未知";
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        String netType = "未知";
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return netType;
        }
        // Wi-Fi is checked first; any type other than Wi-Fi or mobile ends at the unknown value.
        int nType = activeNetworkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }

        if (nType == ConnectivityManager.TYPE_MOBILE) {
            int networkType = activeNetworkInfo.getSubtype();
            // Known radio subtypes map directly, e.g. NETWORK_TYPE_HSPAP gives 3G and
            // NETWORK_TYPE_LTE gives 4G.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
            }
            // Unlisted subtypes fall back on the subtype name: TD-SCDMA, WCDMA or CDMA2000 in any
            // case count as 3G, any other name is returned as is, and a null name gives the
            // unknown value.
            String type = activeNetworkInfo.getSubtypeName();
            if (type != null && (type.equalsIgnoreCase("TD-SCDMA") || type.equalsIgnoreCase("WCDMA") || type.equalsIgnoreCase("CDMA2000"))) {
                return "3G";
            }
            return type == null ? netType : type;
        } else {
            return netType;
        }
    }

    public String getNetOperator() {
        if (activity == null) return "未知";
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return "未知";
        // getSimOperator gives the SIM's MCC+MNC code; only the four codes below are recognised,
        // and anything else, including an empty code, yields the unknown value.
        String operator = telephonyManager.getSimOperator();
        if (operator == null || operator.length() == 0) return "未知";
        if (operator.equals("46000") || operator.equals("46002")) {
            return "中国移动";
        } else if (operator.equals("46003")) {
            return "中国电信";
        } else if (operator.equals("46001")) {
            return "中国联通";
        }
        return "未知";
    }

    public String getOS() {
        // No separator is added, so release 13 gives Android13.
        return "Android" + Build.VERSION.RELEASE;
    }

    public String getPhoneModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public String getResolution() {
        // The result is width*height in pixels of the app-usable display area, e.g. 1080*2280,
        // which can exclude system bars.
        if (activity == null) return "0*0";
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x + "*" + size.y;
    }

    /**
     * 获取SDK版本名称（优先 BuildConfig.SDK_VERSION_NAME，兜底 VERSION_NAME）
     */
    public String getSDKVersion() {
        try {
            Object v = null;
            // Reflection lets this compile whether or not BuildConfig declares SDK_VERSION_NAME;
            // if it is absent, VERSION_NAME is read instead.
            try {
                java.lang.reflect.Field f = BuildConfig.class.getField("SDK_VERSION_NAME");
                v = f.get(null);
            } catch (NoSuchFieldException ignore) {
                java.lang.reflect.Field f = BuildConfig.class.getField("VERSION_NAME");
                v = f.get(null);
            }
            // A null or whitespace-only value counts as missing and leads to the empty return
            // below.
            String vs = v == null ? "" : String.valueOf(v).trim();
            if (vs.length() > 0) return vs;
        } catch (Throwable e) {
            Log.w(TAG, "getSDKVersion fallback: " + e.getMessage());
        }
        return "";
    }
}
