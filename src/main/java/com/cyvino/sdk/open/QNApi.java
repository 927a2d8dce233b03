/*
 * Single facade the game calls for init, login, payment, the floating ball, customer service and
 * role upload. initApp must run first: it stores the activity used later for toasts and device
 * lookups, loads config, restores the session and posts sdk/init to candidate domains one at a
 * time until one answers code 200. Login and pay return nothing directly; they keep the caller's
 * observer or callback in fields and open a web page. Later results come back through
 * getLoginCallback, notifySwitchAccountSuccess, notifyPayResultFromH5, notifyPayFlowClosedByUser
 * or native order polling, and the pay paths clear the pending order.
 */
package com.cyvino.sdk.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.cyvino.sdk.ui.QNWebLoginActivity;

import config.HomeUrlConfig;
import domain.ApiClient;
import domain.DomainManager;
import order.OrderPoller;
import overlay.PageNavigator;
import session.SessionStore;
import util.AppLog;
import util.InjectScriptProvider;
import util.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * SDK 接口：初始化、登录、支付、悬浮球、客服与角色上报。
 */
public class QNApi {

    private static final String TAG = "QNApi";

    /**
     * Activity given to initApp; null until then, and in that case getDeviceId and getDeviceKey
     * return empty strings.
     */
    private Activity context;
    /**
     * Observer from the latest login call; each call replaces the previous one, so only the newest
     * observer hears login, switch and logout results.
     */
    private IGPUserObsv loginCallback;
    /**
     * Set before an account switch and consumed by exactly one notifySwitchAccountSuccess call.
     */
    private boolean switchAccountPending;
    /**
     * Order and callback of the pay flow in progress; pay sets both and finishPay clears them
     * together.
     */
    private OrderInfo payOrder;
    private PayCallback payCallback;
    /**
     * True from startNativeOrderPolling until OrderPoller reports either outcome; volatile so a
     * read on another thread sees the latest write.
     */
    private volatile boolean orderPolling;

    /**
     * Package-private, so code outside this package reaches the instance only through
     * QNApiFactory.
     */
    QNApi() {
    }

    // ========== 初始化 ==========

    public void initApp(Activity activity, String appId, String appKey, boolean debug) {
        context = activity;
        HomeUrlConfig cfg = HomeUrlConfig.getInstance();
        // load parses the asset file only until one call succeeds; the three values below are
        // overwritten on every initApp call.
        cfg.load(activity);
        cfg.appId = appId;
        cfg.accessKey = appKey;
        cfg.debug = debug;
        // 配置的域名，DomainManager.init 可能把 baseUrl 换成上次可用的域名
        String nativeUrl = cfg.baseUrl;
        ApiClient.init(activity);
        SessionStore.getInstance().restore(activity);
        DomainManager.getInstance().init(activity);
        DomainManager.getInstance().fetchS3Domains(null);
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", appId);
        // The candidate list is built around the configured URL captured above, and index 0 starts
        // the chain that postInit walks one domain at a time.
        postInit(DomainManager.getInstance().getCandidates(nativeUrl), 0, params);
    }

    /** 依次尝试候选域名，直到 sdk/init 返回 200 */
    private void postInit(final List<String> urls, final int index, final Map<String, String> params) {
        // Example: with candidates [A, B], A failing moves to index 1 and B failing moves to index
        // 2, which equals the size, so the chain ends with one error log and nothing is reported
        // to the caller.
        if (index >= urls.size()) {
            AppLog.error(TAG, "sdk/init failed on all " + urls.size() + " domains");
            return;
        }
        final String url = urls.get(index);
        ApiClient.postAsync(url, "sdk/init", params, 15000, 15000, new ApiClient.ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject response, String errorMsg) {
                // Both transport success and a body code of 200 are needed; a reachable domain
                // that returns any other code counts as failed and the next candidate is tried.
                if (success && response.optInt("code") == 200) {
                    // The URL that answered is passed on with the data part of the response.
                    DomainManager.getInstance().onInitSuccess(response.optJSONObject("data"), url);
                } else {
                    AppLog.warn(TAG, "sdk/init " + url + " failed: " + (success ? response : errorMsg));
                    // The next attempt starts only from this callback, so candidates are tried
                    // strictly in order and never in parallel.
                    postInit(urls, index + 1, params);
                }
            }
        });
    }

    public Activity getContext() {
        return context;
    }

    // ========== 账号 ==========

    public void login(Activity activity, IGPUserObsv observer) {
        loginCallback = observer;
        Intent intent = new Intent(activity, QNWebLoginActivity.class);
        // The login activity gets the page name through this extra; the result reaches the game
        // later through loginCallback.
        intent.putExtra("page", "login");
        activity.startActivity(intent);
    }

    public IGPUserObsv getLoginCallback() {
        return loginCallback;
    }

    public void logout(Activity activity) {
        // The session is cleared before the observer is told, so the callback already sees the
        // logged-out state.
        SessionStore.getInstance().clear(activity);
        FloatingBallManager.getInstance().hide();
        if (loginCallback != null) {
            GPUserResult result = new GPUserResult();
            result.setCode(GPUserResult.userResultLogoutSucc);
            loginCallback.onFinish(result);
        }
    }

    public void markSwitchAccountPending() {
        switchAccountPending = true;
    }

    public void clearSwitchAccountPending() {
        switchAccountPending = false;
    }

    /** 切换账号进行中时，以 code 2 回调登录结果并返回 true */
    public boolean notifySwitchAccountSuccess(GPUserResult result) {
        // With no switch pending it returns false and leaves the result untouched; otherwise the
        // flag is reset before the callback so one switch yields one switch result.
        if (!switchAccountPending) return false;
        switchAccountPending = false;
        result.setCode(GPUserResult.userResultSwitchLoginSucc);
        if (loginCallback != null) loginCallback.onFinish(result);
        return true;
    }

    // ========== 悬浮球 / 页面 ==========

    public void startLoginSuccessFloating(Activity activity, String account) {
        FloatingBallManager.getInstance().show(activity);
        // A null or empty account skips the toast; for "u1" the "welcome" text is shown with %s
        // replaced by u1.
        if (!TextUtils.isEmpty(account)) {
            ToastUtil.show(activity, String.format(Strings.get("welcome"), account));
        }
    }

    public void startFloating(Context ctx) {
        // Falls back to the activity from initApp when ctx is not an Activity, for example an
        // application context.
        FloatingBallManager.getInstance().show(ctx instanceof Activity ? (Activity) ctx : context);
    }

    public void updateFloatingHitRect(float x, float y, float w, float h) {
        FloatingBallManager.getInstance().setHitRect(x, y, w, h);
    }

    public void setLanguage(String lang) {
        // The language is stored for injected page scripts and Strings lookups, then applied to
        // the ball.
        InjectScriptProvider.setLanguage(lang);
        FloatingBallManager.getInstance().applyLanguage(lang);
    }

    public void onAnnouncementPopupClosed() {
        FloatingBallManager.getInstance().showVisually();
    }

    public void openCustomerService(Activity activity) {
        PageNavigator.getInstance().show(activity, "customer_service");
    }

    // ========== 支付 ==========

    public void pay(Activity activity, OrderInfo order, PayCallback callback) {
        // A second pay before the first finishes replaces both fields, so only the newest callback
        // is invoked.
        payOrder = order;
        payCallback = callback;
        PageNavigator.getInstance().show(activity, "pay");
    }

    public JSONObject getPendingPayOrderForH5() {
        OrderInfo order = payOrder;
        // Null when no pay flow is pending, as after finishPay has run.
        if (order == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("productId", order.getProductId());
            json.put("cpOrderId", order.getCpOrderId());
            // Amount goes in as a JSON number; every other field goes in as a string, empty ones
            // included.
            json.put("amount", order.getAmount());
            json.put("productName", order.getProductName());
            json.put("serverId", order.getServerId());
            json.put("roleId", order.getRoleId());
            json.put("roleName", order.getRoleName());
            json.put("extension", order.getExtension());
        } catch (Exception e) {
            AppLog.error(TAG, "pay order json: " + e.getMessage());
        }
        return json;
    }

    public void startNativeOrderPolling(JSONObject order) {
        // Set before start, so isNativeOrderPollingActive already reads true while OrderPoller
        // begins.
        orderPolling = true;
        OrderPoller.getInstance().start(order, new OrderPoller.OrderCallback() {
            @Override
            public void onSuccess(JSONObject paymentData, JSONObject orderData) {
                orderPolling = false;
                finishPay(GPPayResult.GPSDKPayResultCodeSucceed);
            }

            @Override
            public void onFailure(String message, JSONObject orderData) {
                orderPolling = false;
                // The poller's message is shown through the initApp activity before the callback
                // gets the error code.
                ToastUtil.show(context, message);
                finishPay(GPPayResult.GPSDKPayResultCodeOtherError);
            }
        });
    }

    public boolean isNativeOrderPollingActive() {
        return orderPolling;
    }

    public void notifyPayResultFromH5(int code) {
        finishPay(code);
    }

    public void notifyPayFlowClosedByUser() {
        finishPay(GPPayResult.GPSDKPayResultCodeCancel);
    }

    /**
     * The fields are cleared before the callback runs, so a callback that starts a new pay keeps
     * its new order. A repeated finish with no new pay finds a null callback and does nothing.
     */
    private void finishPay(int code) {
        PayCallback callback = payCallback;
        payOrder = null;
        payCallback = null;
        if (callback != null) callback.callback(code);
    }

    /** 按登录返回的汇率与币种符号换算，缺失或非数字的项为空串 */
    public QNCurrencyInfo getCurrencyInfoCNY(String currency, String amount) {
        // Both lookups go through jsonValue, so a missing session string, invalid JSON or an
        // absent currency key each give an empty string.
        String rate = jsonValue(SessionStore.getInstance().getRateJson(), currency);
        String symbol = jsonValue(SessionStore.getInstance().getCurrencySymbols(), currency);
        String converted = "";
        try {
            // Example: amount "10" and rate "0.1432" give 1.432, rounded half up to "1.43". An
            // empty rate or a non-numeric amount makes BigDecimal throw, which leaves converted
            // empty.
            converted = new BigDecimal(amount).multiply(new BigDecimal(rate))
                    .setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            AppLog.warn(TAG, "getCurrencyInfoCNY " + amount + " x " + rate + ": " + e.getMessage());
        }
        // Currency, symbol, rate and amount are returned with the result even when conversion
        // failed.
        return new QNCurrencyInfo(currency, symbol, rate, amount, converted);
    }

    private static String jsonValue(String json, String key) {
        try {
            // optString with a default gives "" for an absent key, and any exception while parsing
            // also gives "".
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    // ========== 角色 / 设备 ==========

    public void uploadRole(RoleInfo role) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", HomeUrlConfig.getInstance().appId);
        // Uses the current session's token; the upload is fire and forget, and the server reply is
        // only logged.
        params.put("token", SessionStore.getInstance().getToken());
        params.put("serverId", role.getServerId());
        params.put("serverName", role.getServerName());
        params.put("roleId", role.getRoleId());
        params.put("roleName", role.getRoleName());
        params.put("roleLevel", role.getRoleLevel());
        params.put("roleCombat", role.getRoleCombat());
        params.put("balance", role.getBalance());
        params.put("partyName", role.getPartyName());
        // Numeric role fields are sent as decimal strings, so vipLevel 3 becomes "3".
        params.put("vipLevel", String.valueOf(role.getVipLevel()));
        params.put("gender", String.valueOf(role.getGender()));
        params.put("roleCtime", String.valueOf(role.getRoleCtime()));
        params.put("power", String.valueOf(role.getPower()));
        ApiClient.post("role/upload", params, new ApiClient.ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject response, String errorMsg) {
                AppLog.info(TAG, "role/upload: " + (success ? response : errorMsg));
            }
        });
    }

    public String getDeviceId() {
        // Empty before initApp has stored an activity.
        if (context == null) return "";
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 首次生成后保存在 SDK 配置中的随机设备标识 */
    public String getDeviceKey() {
        if (context == null) return "";
        // Kept in its own preference file, apart from HomeUrlConfig, so the key stays the same
        // until app data is cleared.
        SharedPreferences sp = context.getSharedPreferences("qnsdk_device", Context.MODE_PRIVATE);
        String key = sp.getString("device_key", "");
        if (TextUtils.isEmpty(key)) {
            key = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // key, so a call right after returns the same value.
            sp.edit().putString("device_key", key).apply();
        }
        return key;
    }
}
