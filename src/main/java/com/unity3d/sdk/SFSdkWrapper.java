/*
 * Main entry the game calls for SDK setup, role reporting and event hooks, keeping its settings in
 * static fields. install initialises the QN SDK unless the build is debuggable. It then marks the
 * SDK installed, reports OnSdkInstallSuccess to Unity, and starts country-code and client-IP
 * lookups. logUserInfoUpdate sends role data to the SDK; the other log, server, payment and trace
 * methods only write to logcat.
 */
package com.unity3d.sdk;

import android.app.Activity;
import android.util.Log;

import com.cyvino.sdk.open.QNApiFactory;
import com.cyvino.sdk.open.RoleInfo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 主入口。
 *
 * - 回调通过注入的 delegate 直接 sendCallback。
 * - debug 状态与 game language 仅缓存。
 */
public class SFSdkWrapper {
    private static final String TAG = "SFSdkWrapper";

    private static SFSDKUnityCallBack sDelegate;
    private static String sGameObjectName = "";
    private static int sGameLanguage;
    @SuppressWarnings("unused")
    private static boolean sDebug;

    /** SDK 安装状态标记。 */
    private static boolean sInstalled;

    public static void setDelegate(SFSDKUnityCallBack delegate) {
        sDelegate = delegate;
        Log.d(TAG, "setDelegate: " + (delegate != null));
    }

    public static void setGameObject(String name) {
        sGameObjectName = name == null ? "" : name;
        Log.d(TAG, "setGameObject: " + sGameObjectName);
    }

    public static void setGameLanguage(int language) {
        sGameLanguage = language;
        Log.d(TAG, "setGameLanguage: " + language);
    }

    // ─── SDK 状态 ─────────────────────────────────────────────

    /** 返回 SDK 安装状态标记（install 后为 true）。 */
    public static boolean isSdkInstalled() {
        // True from the first install call onward, including debuggable builds where initApp was
        // skipped; nothing here sets it back to false.
        return sInstalled;
    }

    public static void install(String mediaChannelId) {
        Log.d(TAG, "install: " + mediaChannelId);
        // On a debuggable build initApp is not called, yet install still goes on to report
        // success.
        if (isDebugBuild()) {
            Log.i(TAG, "Debug build: skip initApp");
        } else {
            QNApiFactory.getQNApi().initApp(UnityPlayer.currentActivity, "APP_ID_PLACEHOLDER", "APP_KEY_PLACEHOLDER", false);
        }
        // This flag is set and success is reported on both paths, so isSdkInstalled does not show
        // that initApp ran.
        sInstalled = true;
        sendCallback(successPayload("OnSdkInstallSuccess"));

        // These lookups start only after the install callback has been sent.
        SFSdkUtilsAndroid.fetchCountryCode();
        SFSdkUtilsAndroid.prefetchClientIP(true);
    }

    private static boolean isDebugBuild() {
        // With no current activity the build counts as non-debug, and install takes the initApp
        // path.
        if (UnityPlayer.currentActivity == null) {
            return false;
        }
        // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute, so a release build without
        // it gives false.
        return (UnityPlayer.currentActivity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    public static void setDebug(boolean debug) {
        sDebug = debug;
        Log.d(TAG, "setDebug: " + debug);
    }

    // ─── 服务器相关 ─────────────────────────────────────────

    public static void startGameServer() {
        Log.d(TAG, "startGameServer");
    }

    public static void endGameServer() {
        Log.d(TAG, "endGameServer");
    }


    public static void logUserLogin(String roleId) {
        Log.d(TAG, "logUserLogin: " + roleId);
    }

    public static void logNewUser(String roleId) {
        Log.d(TAG, "logNewUser: " + roleId);
    }

    public static void logUserLogout() {
        Log.d(TAG, "logUserLogout");
    }

    public static void logUserInfoUpdate(String serverId, String userId, String userName, String userLevel, String userVipLevel, boolean haveGoldUnit) {
        Log.d(TAG, "logUserInfoUpdate serverId=" + serverId + " userId=" + userId + " userName=" + userName + " userLevel=" + userLevel + " userVipLevel=" + userVipLevel + " isPaidUser=" + haveGoldUnit);
        RoleInfo info = new RoleInfo();
        info.setServerId(serverId);
        info.setRoleId(userId);
        info.setRoleName(userName);
        info.setRoleLevel(userLevel);
        // userVipLevel must be a decimal integer string. "3" becomes 3, while "VIP3" or null
        // throws NumberFormatException to the caller before uploadRole runs. haveGoldUnit is only
        // logged.
        info.setVipLevel(Integer.parseInt(userVipLevel));
        QNApiFactory.getQNApi().uploadRole(info);
    }

    public static void setGameUserData(String roleId) {
        Log.d(TAG, "setGameUserData: " + roleId);
    }

    // ─── 支付相关 ─────────────────────────────────────────────

    public static void logPayment(String productId, String throughCargo, String purchaseData) {
        Log.d(TAG, "logPayment productId=" + productId + " throughCargo=" + throughCargo + " purchaseData=" + purchaseData);
    }


    // ─── 数据上报 ─────────────────────────────────────────────

    public static void traceData(String nameEvent, String paramJson, int switchDataChannel) {
        Log.d(TAG, "traceData nameEvent=" + nameEvent + " paramJson=" + paramJson + " switchDataChannel=" + switchDataChannel);
    }

    // ─── 私有方法 ─────────────────────────────────────────────

    /** 构造成功类回调 payload（仅有事件名）。 */
    private static JSONObject successPayload(String functionName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("callback_function_name", functionName);
        } catch (JSONException e) {
            Log.e(TAG, "successPayload failed", e);
        }
        return obj;
    }

    /** 直接通过 delegate 下行 payload；delegate 为空时仅打 warn。 */
    private static void sendCallback(JSONObject payload) {
        // Read once into a local so the null check and the call see the same delegate; a missing
        // delegate only yields a warning.
        SFSDKUnityCallBack delegate = sDelegate;
        if (delegate == null) {
            Log.w(TAG, "sendCallback skipped: delegate is null, payload=" + payload);
            return;
        }
        try {
            delegate.onCommonResult(payload.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendCallback failed", e);
        }
    }

    public static int getCnMediaChannelId() {
        // Always returns 0; the mediaChannelId passed to install is only logged.
        return 0;
    }
}
