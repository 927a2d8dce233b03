/*
 * Bridges account login and logout between the game and the QN account SDK. Login results go to
 * Unity as JSON text through one static delegate. If no delegate is set when the SDK answers, the
 * result is only logged. Logout only asks the SDK and sends nothing itself.
 */
package com.unity3d.sdk;

import android.util.Log;

import com.cyvino.sdk.open.GPUserResult;
import com.cyvino.sdk.open.IGPUserObsv;
import com.cyvino.sdk.open.QNApiFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号接入类。
 *
 * - login 结果通过 delegate 直接 sendCallback。
 */
public class SFAccountWrapper {
    private static final String TAG = "SFAccountWrapper";

    private static SFSDKUnityCallBack sDelegate;
    private static String sGameObjectName = "";

    public static void setDelegate(SFSDKUnityCallBack delegate) {
        sDelegate = delegate;
        Log.d(TAG, "setDelegate: " + (delegate != null));
    }

    public static void setGameObject(String name) {
        // A null name is stored as an empty string, so the field never holds null.
        sGameObjectName = name == null ? "" : name;
        Log.d(TAG, "setGameObject: " + sGameObjectName);
    }

    public static void login() {
        Log.d(TAG, "login");
        QNApiFactory.getQNApi().login(UnityPlayer.currentActivity, new IGPUserObsv() {
            @Override
            public void onFinish(GPUserResult result) {
                Log.e(TAG, "login result code:" + result.getCode());
                // Result codes map as follows: a normal login sends OnLoginSuccess with session
                // data, a switched-account login and a logout both send OnLogout, and any other
                // code is only logged, so Unity gets no callback.
                if (result.getCode() == GPUserResult.userResultLoginSucc) {
                    String accountNo = result.getAccountNo();
                    String token = result.getToken();

                    JSONObject payload = successPayload("OnLoginSuccess");
                    try {
                        JSONObject session = new JSONObject();
                        session.put("fpid", accountNo);
                        session.put("session_key", token);
                        // The session object is turned into text first, so Unity gets a string
                        // field that must be parsed again, not a nested object. If building it
                        // throws, the payload is still sent without the session.
                        payload.put("session", session.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "login payload failed", e);
                    }
                    sendCallback(payload);
                } else if (result.getCode() == GPUserResult.userResultSwitchLoginSucc) {
                    sendCallback(successPayload("OnLogout"));
                } else if (result.getCode() == GPUserResult.userResultLogoutSucc) {
                    sendCallback(successPayload("OnLogout"));
                } else {
                    Log.e(TAG, "登录失败:" + result.getCode());
                }
            }
        });
    }

    public static void logout() {
        Log.d(TAG, "logout");
        QNApiFactory.getQNApi().logout(UnityPlayer.currentActivity);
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
        // The delegate is read once into a local, so the null check and the call see the same
        // object even if setDelegate runs meanwhile. Exceptions from the delegate are logged and
        // go no further.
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
