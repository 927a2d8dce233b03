/*
 * Routes the game's customer-support requests to the QN SDK's customer-service page on the current
 * Unity activity. Both show methods open that same page. setCustomTags only keeps the latest JSON
 * string, replacing any earlier one. The payload and callback helpers build a JSON object holding
 * callback_function_name and deliver it through the static delegate when one is set.
 */
package com.unity3d.sdk;

import android.util.Log;

import com.cyvino.sdk.open.QNApiFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服接入类。
 *
 * - showConversation / showFAQs 均打开 SDK 客服页面。
 * - setCustomTags 仅缓存并记录日志。
 */
public final class SFHelpshiftWrapper {
    private static final String TAG = "SFHelpshiftWrapper";

    private static SFSDKUnityCallBack sDelegate;

    /**
     * Holds whatever setCustomTags last received, null included.
     */
    private static String customTagsJson;

    private SFHelpshiftWrapper() {}

    public static void setDelegate(SFSDKUnityCallBack delegate) {
        sDelegate = delegate;
        Log.d(TAG, "setDelegate: " + (delegate != null));
    }

    public static void showConversation() {
        Log.d(TAG, "showConversation called");
        QNApiFactory.getQNApi().openCustomerService(UnityPlayer.currentActivity);
    }

    public static void showFAQs() {
        Log.d(TAG, "showFAQs called");
        QNApiFactory.getQNApi().openCustomerService(UnityPlayer.currentActivity);
    }

    public static void setCustomTags(String customTagsJsonString) {
        customTagsJson = customTagsJsonString;
        Log.d(TAG, "setCustomTags called: " + customTagsJsonString);
    }

    // ─── 私有方法 ─────────────────────────────────────────────

    private static JSONObject successPayload(String functionName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("callback_function_name", functionName);
        } catch (JSONException e) {
            Log.e(TAG, "successPayload failed", e);
        }
        return obj;
    }

    private static void sendCallback(JSONObject payload) {
        // Read once into a local so the null check and the call see the same delegate; exceptions
        // from the delegate are only logged.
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
}
