/*
 * Carries game purchases to the QN payment SDK and reports outcomes to Unity as JSON through a
 * static delegate. startHelper answers at once without contacting the SDK. buy unpacks order
 * details from the through-cargo JSON into an OrderInfo and starts payment; on success it echoes
 * the product id and cargo back. getCurrencyInfoCNY is a direct query that returns JSON text.
 */
package com.unity3d.sdk;

import android.util.Log;

import com.cyvino.sdk.open.GPPayResult;
import com.cyvino.sdk.open.OrderInfo;
import com.cyvino.sdk.open.PayCallback;
import com.cyvino.sdk.open.QNApiFactory;
import com.cyvino.sdk.open.QNCurrencyInfo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付接入类。
 *
 * - startHelper 直接 sendCallback OnPaymentInitializeSuccess。
 * - buy 成功回调后 sendCallback OnPaymentPurchaseSuccess，并把原 product_id / through_cargo 透传。
 */
public class SFPaymentCNWrapper {
    private static final String TAG = "SFPaymentCNWrapper";

    private static SFSDKUnityCallBack sDelegate;

    public static void setDelegate(SFSDKUnityCallBack delegate) {
        sDelegate = delegate;
        Log.d(TAG, "setDelegate: " + (delegate != null));
    }

    public static void startHelper(String productIdsJson) {
        Log.d(TAG, "startHelper productIds: " + productIdsJson);
        // productIdsJson is only logged; initialisation success is reported every time.
        sendCallback(successPayload("OnPaymentInitializeSuccess"));
    }

    public static void buy(String productId, String throughCargo) {
        Log.d(TAG, "buy productId: " + productId + " throughCargo:" + throughCargo);
        try {
            // throughCargo must be a JSON object with all seven keys read below. A missing key, or
            // a value that cannot be read as the asked type, throws JSONException. The catch at
            // the end takes it, so pay is never called and Unity gets no callback.
            JSONObject cargo = new JSONObject(throughCargo);
            String orderId = cargo.getString("orderId");
            int amount = cargo.getInt("amount");
            String productName = cargo.getString("productName");
            // serverId and roleId are read as integers and turned back into text, so a cargo value
            // "007" reaches the SDK as "7".
            int serverId = cargo.getInt("serverId");
            int roleId = cargo.getInt("roleId");
            String roleName = cargo.getString("roleName");
            String extension = cargo.getString("extension");

            OrderInfo data = new OrderInfo();
            data.setProductId(productId);
            data.setCpOrderId(orderId);
            data.setAmount(amount);
            data.setProductName(productName);
            data.setServerId(String.valueOf(serverId));
            data.setRoleId(String.valueOf(roleId));
            data.setRoleName(roleName);
            data.setExtension(extension);

            QNApiFactory.getQNApi().pay(UnityPlayer.currentActivity, data, new PayCallback() {
                @Override
                public void callback(int code) {
                    // Only the success code produces a callback; every other code ends here
                    // without a log line or a message to Unity.
                    if (code == GPPayResult.GPSDKPayResultCodeSucceed) {
                        Log.i(TAG, "支付成功！");
                        JSONObject payload = successPayload("OnPaymentPurchaseSuccess");
                        try {
                            // Both values are echoed from buy's arguments as received; the cargo
                            // goes back as the original string, not as parsed JSON.
                            payload.put("product_id", productId);
                            payload.put("through_cargo", throughCargo);
                        } catch (JSONException e) {
                            Log.e(TAG, "buy payload failed", e);
                        }
                        sendCallback(payload);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "buy error:" + e.getStackTrace());
        }
    }

    public static String getCurrencyInfoCNY(String currency, String amount) {
        Log.d(TAG, "getCurrencyInfoCNY currency: " + currency + " amount:" + amount);
        // The returned text holds currency, symbol, rate, amount and convertedAmount from the SDK
        // result. If a put throws, the keys already added are still returned.
        QNCurrencyInfo info = QNApiFactory.getQNApi().getCurrencyInfoCNY(currency, amount);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("currency", info.getCurrency());
            jsonObject.put("symbol", info.getSymbol());
            jsonObject.put("rate", info.getRate());
            jsonObject.put("amount", info.getAmount());
            jsonObject.put("convertedAmount", info.getConvertedAmount());
        } catch (JSONException e) {
            Log.e(TAG, "getCurrencyInfoCNY failed", e);
        }
        return jsonObject.toString();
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
