/*
 * JavaScript interface exposed to a WebView page. Most @JavascriptInterface methods first pass
 * isBridgeAllowed, which checks currentPageUrl (supplied by the host through setCurrentPage)
 * against the home URL's origin and the promotion origin that openPromotionUrl records. UI work is
 * posted to mainHandler because JavaScript calls arrive on a non-UI thread, while HTTP requests
 * and gallery writes run on the static executor. Results go back to the page as javascript: URLs
 * that call window.__QNSDK_on* handlers, and the gate is checked again when they are delivered.
 * The Activity, WebView and host are held weakly, so each step tolerates any of them being gone.
 */
package app.webbridge;

import session.SessionStore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvino.sdk.BuildConfig;
import com.cyvino.sdk.open.FloatingBallManager;
import com.cyvino.sdk.open.GPPayResult;
import com.cyvino.sdk.open.GPUserResult;
import com.cyvino.sdk.open.IGPUserObsv;
import com.cyvino.sdk.open.QNApiFactory;
import com.cyvino.sdk.open.ToastUtil;

import config.HomeUrlConfig;

import update.DeviceInfo;

import util.AppLog;
import util.InjectScriptProvider;
import util.Strings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WebBridge {

    private static final String LOG_TAG = "Bridge";

    /**
     * Receives page switches from switchPage and switchAccount. If no host is set, those two
     * methods fall back to the Activity when it implements this interface.
     */
    public interface PageLoader {
        void loadPage(String pageName);
    }

    /**
     * When a host is present, the close, cancel and login paths call closeWebView instead of
     * finishing the Activity. Login success and cancel call markLoginDispatched first.
     */
    public interface BridgeHost extends PageLoader {
        void closeWebView();
        void markLoginDispatched();
        void requestSavePermissionFromBridge(String callbackId);
    }

    /**
     * Package-visible so ScreenshotTask can reach the WebView and Activity.
     */
    final WeakReference<Activity> activityRef;
    final WeakReference<WebView> webViewRef;
    private final WeakReference<BridgeHost> hostRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by setCurrentPage and read by isBridgeAllowed on the JavaScript thread, hence
     * volatile. An empty value matches neither a trusted page nor a promotion page, so the gate
     * blocks every gated call.
     */
    private volatile String currentPageUrl = "";
    /**
     * Set together by openPromotionUrl. While promotionOrigin is empty, isPromotionPage is false
     * for every URL. The token is the session that was active when the promotion page was opened.
     */
    private volatile String promotionOrigin = "";
    private volatile String promotionSessionToken = "";
    /** 推广页只可调用的桥方法；账号、支付、请求、更新等仅限 SDK 页面 */
    private static final List<String> PROMOTION_ACTIONS = Arrays.asList(
            "getSdkContext", "switchPage", "closeWeb", "toast", "openExternalUrl");

    /**
     * Static, so one pool serves every bridge instance and ScreenshotTask's gallery writes.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();

    public WebBridge(Activity activity, WebView webView, BridgeHost host) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.webViewRef = new WeakReference<WebView>(webView);
        this.hostRef = new WeakReference<BridgeHost>(host);
    }

    // ========== SDK 入口 / 账号操作 ==========

    @JavascriptInterface
    public String getSdkContext() {
        // Blocked pages receive "{}" rather than null, so page code can still parse the result.
        if (!isBridgeAllowed("getSdkContext")) return "{}";
        HomeUrlConfig cfg = HomeUrlConfig.getInstance();
        JSONObject ctx = new JSONObject();
        try {
            Activity act = activityRef.get();
            Locale locale = Locale.getDefault();
            // A page on the promotion origin gets a reduced set without device ids, stored
            // credentials or pay order, with debug forced to false. This branch is taken even when
            // the page is also a trusted page.
            if (isPromotionPage(currentPageUrl)) {
                ctx.put("platform", "android");
                ctx.put("appId", cfg.appId);
                ctx.put("token", SessionStore.getInstance().getToken());
                ctx.put("accessKey", cfg.accessKey);
                ctx.put("serverBaseUrl", cfg.baseUrl);
                ctx.put("lang", InjectScriptProvider.getLanguage(activityRef.get()));
                ctx.put("sdkVersionName", resolveSdkVersionName());
                ctx.put("debug", false);
                return ctx.toString();
            }
            ctx.put("platform", "android");
            ctx.put("sdkVersion", "1");
            ctx.put("sdkVersionName", resolveSdkVersionName());
            ctx.put("hostAppVersion", resolveHostAppVersion());
            ctx.put("h5VersionName", DeviceInfo.getH5VersionName(activityRef.get()));
            // The Activity may already be collected, so the package name falls back to "".
            ctx.put("packageName", act != null ? act.getPackageName() : "");
            ctx.put("serverBaseUrl", cfg.baseUrl);
            ctx.put("accessKey", cfg.accessKey);
            ctx.put("appId", cfg.appId);
            ctx.put("appName", cfg.appName);
            ctx.put("channel", cfg.channel);
            ctx.put("osName", "Android");
            ctx.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            ctx.put("locale", locale != null ? locale.toString() : "");
            ctx.put("country", locale != null ? locale.getCountry() : "");
            ctx.put("timezone", TimeZone.getDefault().getID());
            ctx.put("deviceName", Build.BRAND + ":" + Build.MODEL);
            ctx.put("equipmentNum", "");
            ctx.put("deviceId", QNApiFactory.getQNApi().getDeviceId());
            ctx.put("deviceKey", QNApiFactory.getQNApi().getDeviceKey());
            ctx.put("lang", InjectScriptProvider.getLanguage(activityRef.get()));
            ctx.put("registerStatus", cfg.registerStatus);
            ctx.put("debug", cfg.debug);
            ctx.put("uid", SessionStore.getInstance().getAccountNo());
            ctx.put("token", SessionStore.getInstance().getToken());
            ctx.put("quickAccount", SessionStore.getInstance().getAccount());
            ctx.put("quickPassword", SessionStore.getInstance().getPassword());
            ctx.put("lastAccount", SessionStore.getInstance().getLastAccount());
            // payOrder is added only while a pending order exists; otherwise the key is absent.
            JSONObject payOrder = QNApiFactory.getQNApi().getPendingPayOrderForH5();
            if (payOrder != null) ctx.put("payOrder", payOrder);
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "getSdkContext: " + e.getMessage());
        }
        return ctx.toString();
    }

    public void setCurrentPage(String url) {
        // Normalising null to "" keeps later reads non-null; an empty URL fails the trust checks.
        this.currentPageUrl = url == null ? "" : url;
    }

    @JavascriptInterface
    public void switchPage(String page) {
        if (!isBridgeAllowed("switchPage")) return;
        AppLog.info(LOG_TAG, "switchPage: " + page);
        // Page loading touches views, so it is posted to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PageLoader host = hostRef.get();
                if (host != null) host.loadPage(page);
                else {
                    Activity act = activityRef.get();
                    if (act instanceof PageLoader) ((PageLoader) act).loadPage(page);
                }
            }
        });
    }

    // ========== 关闭 ==========

    @JavascriptInterface
    public void closeApp() {
        if (!isBridgeAllowed("closeApp")) return;
        AppLog.info(LOG_TAG, "closeApp");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity act = activityRef.get();
                // closeApp finishes a live Activity first and uses host.closeWebView only when the
                // Activity is gone or already finishing, which is the reverse of the order
                // closeWeb uses.
                if (act != null && !act.isFinishing()) { act.finish(); return; }
                BridgeHost host = hostRef.get();
                if (host != null) host.closeWebView();
            }
        });
    }

    @JavascriptInterface
    public void closeWeb() {
        if (!isBridgeAllowed("closeWeb")) return;
        AppLog.info(LOG_TAG, "closeWeb");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any pending account switch is cleared first. The pay-flow-closed notice is
                // skipped while native order polling is active.
                QNApiFactory.getQNApi().clearSwitchAccountPending();
                if (!QNApiFactory.getQNApi().isNativeOrderPollingActive()) {
                    QNApiFactory.getQNApi().notifyPayFlowClosedByUser();
                }
                BridgeHost host = hostRef.get();
                if (host != null) { host.closeWebView(); return; }
                Activity act = activityRef.get();
                if (act != null && !act.isFinishing()) act.finish();
            }
        });
    }

    // ========== 返回 ==========

    @JavascriptInterface
    public void goBack() {
        // This method runs no isBridgeAllowed check, unlike the other actions. It steps back in
        // WebView history if possible, otherwise closes the host, and otherwise finishes the
        // Activity.
        AppLog.info(LOG_TAG, "goBack");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView wv = webViewRef.get();
                if (wv != null && wv.canGoBack()) { wv.goBack(); return; }
                BridgeHost host = hostRef.get();
                if (host != null) { host.closeWebView(); return; }
                Activity act = activityRef.get();
                if (act != null && !act.isFinishing()) act.finish();
            }
        });
    }

    // ========== 登录回调 ==========

    @JavascriptInterface
    public void onLoginSuccess(final String jsonStr) {
        if (!isBridgeAllowed("onLoginSuccess")) return;
        AppLog.info(LOG_TAG, "onLoginSuccess");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // parseLoginResult returns null unless uid and token are both present and
                // non-empty.
                GPUserResult result = parseLoginResult(jsonStr);
                if (result == null) {
                    notifyLoginFailed("invalid login payload");
                    return;
                }
                result.setCode(GPUserResult.userResultLoginSucc);
                Activity act = activityRef.get();
                // The session is stored before any observer or switch-account callback below runs.
                SessionStore.getInstance().saveUserResult(act, result);
                // 缓存账号密码（取自 H5 传来的 JSON；密码不落盘）
                String savedAccount = "";
                try {
                    // jsonStr is parsed again because GPUserResult carries no account or password.
                    // Any failure leaves savedAccount as "" and is ignored.
                    JSONObject obj = new JSONObject(jsonStr);
                    savedAccount = obj.optString("account", "");
                    String pwd = obj.optString("password", "");
                    SessionStore.getInstance().saveCredentials(act, savedAccount, pwd);
                } catch (Exception e) {
                    // 持久化失败时忽略
                }
                // The floating ball uses the API's context unless that is null or finishing, in
                // which case it uses the bridge Activity, which may itself be null.
                Activity context = QNApiFactory.getQNApi().getContext();
                if (context == null || context.isFinishing()) context = act;

                // The login observer runs only when notifySwitchAccountSuccess returns false.
                // Observer exceptions are logged, so the close steps below still run.
                if (!QNApiFactory.getQNApi().notifySwitchAccountSuccess(result)) {
                    IGPUserObsv obsv = QNApiFactory.getQNApi().getLoginCallback();
                    if (obsv != null) {
                        try {
                            obsv.onFinish(result);
                        } catch (Throwable e) {
                            AppLog.error(LOG_TAG, "login callback error", e);
                        }
                    }
                }
                BridgeHost host = hostRef.get();
                if (host != null) {
                    host.markLoginDispatched();
                    host.closeWebView();
                    final Activity floatingContext = context;
                    final String finalAccount = savedAccount;
                    // host.closeWebView has already been called synchronously; the floating ball
                    // starts 80 ms later on the main looper with the context and account captured
                    // here.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNApiFactory.getQNApi().startLoginSuccessFloating(floatingContext, finalAccount);
                        }
                    }, 80);
                    return;
                }
                // Without a host, the floating ball starts immediately and the Activity is then
                // finished.
                QNApiFactory.getQNApi().startLoginSuccessFloating(context, savedAccount);
                if (act != null && !act.isFinishing()) act.finish();
            }
        });
    }

    @JavascriptInterface
    public void onLoginFail(final String msg) {
        if (!isBridgeAllowed("onLoginFail")) return;
        AppLog.warn(LOG_TAG, "onLoginFail: " + msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // msg reaches only the log; notifyLoginFailed sends the observer a bare fail code.
                notifyLoginFailed(msg);
            }
        });
    }

    @JavascriptInterface
    public void onCancel() {
        if (!isBridgeAllowed("onCancel")) return;
        AppLog.info(LOG_TAG, "onCancel");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cancel is reported to the observer as a login failure. It then follows the
                // same close path as login success, but starts no floating ball.
                notifyLoginFailed("user cancelled");
                QNApiFactory.getQNApi().clearSwitchAccountPending();
                BridgeHost host = hostRef.get();
                if (host != null) {
                    host.markLoginDispatched();
                    host.closeWebView();
                    return;
                }
                Activity act = activityRef.get();
                if (act != null && !act.isFinishing()) act.finish();
            }
        });
    }

    // ========== 登出 ==========

    @JavascriptInterface
    public void logout() {
        if (!isBridgeAllowed("logout")) return;
        AppLog.info(LOG_TAG, "logout");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity act = activityRef.get();
                // logout receives the Activity even when it has been collected, so it may be null.
                QNApiFactory.getQNApi().logout(act);
                BridgeHost host = hostRef.get();
                if (host != null) { host.closeWebView(); return; }
                if (act != null && !act.isFinishing()) act.finish();
            }
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        if (!isBridgeAllowed("switchAccount")) return;
        AppLog.info(LOG_TAG, "switchAccount");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The pending flag is set before switch_login loads; closeWeb and onCancel clear
                // it.
                QNApiFactory.getQNApi().markSwitchAccountPending();
                PageLoader host = hostRef.get();
                if (host != null) { host.loadPage("switch_login"); return; }
                Activity act = activityRef.get();
                if (act instanceof PageLoader) ((PageLoader) act).loadPage("switch_login");
            }
        });
    }

    // ========== 支付完成 ==========

    @JavascriptInterface
    public void onPayResult(final String code) {
        if (!isBridgeAllowed("onPayResult")) return;
        AppLog.info(LOG_TAG, "onPayResult: " + code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Anything outside the known result range, including non-numeric text, is mapped
                // to OtherError before it is forwarded.
                int resultCode = parsePayResult(code);
                QNApiFactory.getQNApi().notifyPayResultFromH5(resultCode);
            }
        });
    }

    // ========== 浮动球 ==========

    @JavascriptInterface
    public void setFloatingHitRect(String json) {
        if (!isBridgeAllowed("setFloatingHitRect")) return;
        // Unlike most actions, this runs on the calling JavaScript thread without posting. Missing
        // keys default to 0 and malformed JSON is ignored silently.
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject obj = new JSONObject(json);
            float x = (float) obj.optDouble("x", 0);
            float y = (float) obj.optDouble("y", 0);
            float w = (float) obj.optDouble("w", 0);
            float h = (float) obj.optDouble("h", 0);
            QNApiFactory.getQNApi().updateFloatingHitRect(x, y, w, h);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void hideFloatingBall() {
        if (!isBridgeAllowed("hideFloatingBall")) return;
        AppLog.info(LOG_TAG, "hideFloatingBall");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FloatingBallManager.getInstance().hideVisually();
            }
        });
    }

    // ========== 订单轮询 ==========

    @JavascriptInterface
    public void startOrderPolling(final String jsonStr) {
        if (!isBridgeAllowed("startOrderPolling")) return;
        AppLog.info(LOG_TAG, "startOrderPolling: " + jsonStr);
        // The empty check comes after logging, so an empty payload is logged and then dropped.
        // Parsing happens on the main thread, and parse errors are only logged.
        if (TextUtils.isEmpty(jsonStr)) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    QNApiFactory.getQNApi().startNativeOrderPolling(obj);
                } catch (Throwable t) {
                    AppLog.warn(LOG_TAG, "startOrderPolling parse error: " + t.getMessage());
                }
            }
        });
    }

    // ========== 保存权限 ==========

    @JavascriptInterface
    public boolean hasSavePermission() {
        if (!isBridgeAllowed("hasSavePermission")) return false;
        // From Android Q, app-owned MediaStore inserts need no storage permission, so true is
        // returned without a check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return true;
        Activity act = activityRef.get();
        if (act == null) return false;
        try {
            // Before Q, the runtime WRITE_EXTERNAL_STORAGE grant decides the answer; any error
            // counts as not granted.
            return act.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public void requestSavePermission(final String callbackId) {
        if (!isBridgeAllowed("requestSavePermission")) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BridgeHost host = hostRef.get();
                // With a host, the host runs the permission prompt and is responsible for
                // answering callbackId.
                if (host != null) { host.requestSavePermissionFromBridge(callbackId); return; }
                Activity act = activityRef.get();
                // Without a host, no prompt is shown; the current grant state is reported, and
                // hasSavePermission runs the page gate again.
                evalSavePermissionCallback(callbackId, act != null && hasSavePermission());
            }
        });
    }

    // ========== 截图 ==========

    @JavascriptInterface
    public void saveSnapshot(final String callbackId) {
        if (!isBridgeAllowed("saveSnapshot")) return;
        // Posted because ScreenshotTask draws the WebView, and that must happen on the main
        // thread.
        mainHandler.post(new ScreenshotTask(this, callbackId));
    }


    // ========== HTTP POST ==========

    @JavascriptInterface
    public void httpPost(final String url, final String body, final String contentType,
                         final String callbackId) {
        if (!isBridgeAllowed("httpPost")) {
            // Unlike other blocked calls, httpPost answers the page with status -1 so its pending
            // callback still resolves.
            evalHttpCallback(callbackId, -1, "bridge unavailable for current page");
            return;
        }
        AppLog.info(LOG_TAG, "httpPost " + callbackId + " -> " + url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // status stays -1 if the request fails before a response code is read; respBody
                // then holds the error text instead of a server body.
                int status = -1;
                String respBody = "";
                HttpURLConnection connection = null;
                try {
                    URL target = new URL(url);
                    connection = (HttpURLConnection) target.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type",
                            TextUtils.isEmpty(contentType) ? "text/plain;charset=UTF-8" : contentType);
                    connection.setRequestProperty("Accept", "application/json, text/plain, */*");

                    byte[] payload = (body == null ? "" : body).getBytes("UTF-8");
                    // The fixed length comes from the UTF-8 byte count, not the character count,
                    // so Content-Length matches the bytes written.
                    connection.setFixedLengthStreamingMode(payload.length);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(payload);
                    out.flush();
                    out.close();

                    status = connection.getResponseCode();
                    // For 2xx and 3xx responses the body is read from the input stream, and for
                    // other statuses from the error stream, which can be null; readStreamToString
                    // turns null into "".
                    InputStream in = status >= 200 && status < 400
                            ? connection.getInputStream()
                            : connection.getErrorStream();
                    respBody = readStreamToString(in);
                } catch (Throwable t) {
                    respBody = "httpPost error: " + t.getMessage();
                    AppLog.error(LOG_TAG, respBody);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // Verbose logging shows the body after normalizeJsonPayload, which may show
                // Base64-decoded text in place of the raw body.
                if (HomeUrlConfig.getInstance().verboseLog) {
                    AppLog.info(LOG_TAG,
                            "httpPost response " + callbackId + " status=" + status
                                    + " body=" + normalizeJsonPayload(respBody));
                }
                // Called from the worker thread; evalHttpCallback posts the JavaScript call to the
                // main thread itself.
                evalHttpCallback(callbackId, status, respBody);
            }
        });
    }

    // ========== 链接 ==========

    @JavascriptInterface
    public void openExternalUrl(final String url) {
        if (!isBridgeAllowed("openExternalUrl")) return;
        if (TextUtils.isEmpty(url)) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity act = activityRef.get();
                // The Activity is checked again on the main thread, since it may have finished
                // after the call was posted.
                if (act == null || act.isFinishing()) return;
                String target = String.valueOf(url).trim();
                if (TextUtils.isEmpty(target)) return;
                try {
                    Uri uri = Uri.parse(target);
                    if (uri.getScheme() == null) uri = Uri.parse("https://" + target);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // NEW_TASK lets the browser open in its own task, separate from the SDK
                    // screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(intent);
                } catch (Throwable t) {
                    AppLog.error(LOG_TAG, "openExternalUrl error: " + t.getMessage());
                    ToastUtil.show(act, Strings.get("cannot_open_link"));
                }
            }
        });
    }

    @JavascriptInterface
    public void openPromotionUrl(String url) {
        // This method checks only isTrustedPage, not isBridgeAllowed, so only a home-origin page
        // can open a promotion page, and PROMOTION_ACTIONS does not apply here.
        if (!isTrustedPage(currentPageUrl)) {
            AppLog.warn(LOG_TAG, "blocked openPromotionUrl outside SDK page");
            return;
        }
        final String safeUrl = sanitizeHttpsUrl(url);
        final String origin = originOf(safeUrl);
        String token = SessionStore.getInstance().getToken();
        if (TextUtils.isEmpty(safeUrl) || TextUtils.isEmpty(origin) || TextUtils.isEmpty(token)) {
            AppLog.warn(LOG_TAG, "openPromotionUrl rejected invalid url or empty session");
            return;
        }
        // The origin and session token are recorded before navigation, so isBridgeAllowed accepts
        // the promotion page once setCurrentPage reports it. The token lets the gate notice a
        // later session change.
        promotionOrigin = origin;
        promotionSessionToken = token;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView wv = webViewRef.get();
                if (wv != null) wv.loadUrl(safeUrl);
            }
        });
    }

    @JavascriptInterface
    public void checkH5Update(String json) {
        if (!isBridgeAllowed("checkH5Update")) return;
        try {
            // A null argument is parsed as "{}", so both values become "" rather than throwing.
            JSONObject obj = new JSONObject(json == null ? "{}" : json);
            String updateBaseUrl = obj.optString("updateBaseUrl", "");
            String updateBaseVersion = obj.optString("updateBaseVersion", "");
            Activity act = activityRef.get();
            // Falls back to the API's context when the Activity has been collected.
            android.content.Context context = act != null ? act : QNApiFactory.getQNApi().getContext();
            DeviceInfo.checkUpdate(context, updateBaseUrl, updateBaseVersion);
        } catch (Throwable t) {
            AppLog.warn(LOG_TAG, "checkH5Update failed: " + t.getMessage());
        }
    }

    @JavascriptInterface
    public String getH5UpdateStatus() {
        if (!isBridgeAllowed("getH5UpdateStatus")) return "{}";
        return DeviceInfo.getUpdateStatus();
    }

    // ========== 其他 ==========

    @JavascriptInterface
    public void setLanguage(final String lang) {
        // The language is applied on the main thread; InjectScriptProvider.getLanguage is what
        // later getSdkContext calls report.
        if (!isBridgeAllowed("setLanguage")) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                QNApiFactory.getQNApi().setLanguage(lang);
            }
        });
    }

    @JavascriptInterface
    public void toast(final String msg) {
        if (!isBridgeAllowed("toast")) return;
        // Empty messages are dropped before anything is posted.
        if (TextUtils.isEmpty(msg)) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity act = activityRef.get();
                if (act != null) ToastUtil.show(act, msg);
            }
        });
    }

    // ========== 内部工具 ==========

    void evalSaveSnapshotCallback(String callbackId, boolean success, String path) {
        // A null path is sent to the page as "".
        final String safePath = path == null ? "" : path;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The gate is checked again at delivery time, because the page may have changed
                // while capturing and saving. The action name is not in PROMOTION_ACTIONS, so a
                // page that is only a promotion page gets no callback.
                if (!isBridgeAllowed("callbackSaveSnapshot")) return;
                WebView wv = webViewRef.get();
                if (wv == null) return;
                // JSONObject.quote escapes the id and path into JavaScript string literals. The
                // leading && check makes the call a no-op when the page has not defined the
                // handler.
                String js = "window.__QNSDK_onSave && "
                        + "window.__QNSDK_onSave(" + JSONObject.quote(callbackId) + ","
                        + (success ? "true" : "false") + ","
                        + JSONObject.quote(safePath) + ");";
                try {
                    wv.loadUrl("javascript:" + js);
                } catch (Throwable t) {
                    AppLog.error(LOG_TAG, "evalJs(save) error: " + t.getMessage());
                }
            }
        });
    }

    private void evalSavePermissionCallback(String callbackId, boolean granted) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same delivery-time gate as the other callbacks, so a page that has navigated
                // away is not told the result.
                if (!isBridgeAllowed("callbackSavePermission")) return;
                WebView wv = webViewRef.get();
                if (wv == null) return;
                String js = "window.__QNSDK_onSavePerm && "
                        + "window.__QNSDK_onSavePerm(" + JSONObject.quote(callbackId) + ","
                        + (granted ? "true" : "false") + ");";
                try {
                    wv.loadUrl("javascript:" + js);
                } catch (Throwable t) {
                    AppLog.error(LOG_TAG, "evalJs(perm) error: " + t.getMessage());
                }
            }
        });
    }

    private void evalHttpCallback(String callbackId, int status, String body) {
        // The WebView is checked here and again on the main thread below, because it may be
        // collected between the post and the run.
        WebView wv = webViewRef.get();
        if (wv == null) return;
        final String safeBody = body == null ? "" : body;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isBridgeAllowed("callbackHttp")) return;
                WebView current = webViewRef.get();
                if (current == null) return;
                // The numeric status goes in as-is, for example -1 for a failed request; the body
                // is quoted the same way as in the other callbacks.
                String js = "window.__QNSDK_onHttp && "
                        + "window.__QNSDK_onHttp("
                        + JSONObject.quote(callbackId) + ","
                        + status + ","
                        + JSONObject.quote(safeBody)
                        + ");";
                try {
                    current.loadUrl("javascript:" + js);
                } catch (Throwable t) {
                    AppLog.error(LOG_TAG, "evalJs error: " + t.getMessage());
                }
            }
        });
    }

    /** 将 Bitmap 以 PNG 写入相册，成功返回其 URI 字符串，失败返回 null */
    String saveBitmapToGallery(Context context, Bitmap bitmap, String displayName) {
        // On Q and later, a MediaStore row is created under Pictures/QNSDK and the content URI is
        // returned. Older versions use insertImage.
        ContentResolver resolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put("_display_name", displayName);
            values.put("mime_type", "image/png");
            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/QNSDK");
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the row cannot be created; the caller then reports "save
            // failed".
            if (uri == null) return null;
            OutputStream out = null;
            try {
                out = resolver.openOutputStream(uri);
                if (out == null) return null;
                String savedUri = null;
                // PNG ignores the quality value of 100. If compress fails, the empty row is
                // deleted so no blank entry remains in the gallery.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) savedUri = uri.toString();
                else resolver.delete(uri, null, null);
                return savedUri;
            } catch (Exception e) {
                AppLog.error(LOG_TAG, "writeToMediaStore: " + e.getMessage());
                // Any write error also removes the row before null is returned.
                resolver.delete(uri, null, null);
                return null;
            } finally {
                if (out != null) try { out.close(); } catch (Exception ignored) {}
            }
        }
        try {
            // insertImage returns the new image's URI string, or null on failure, which matches
            // the Q-and-later branch's contract.
            return MediaStore.Images.Media.insertImage(resolver, bitmap, displayName, "QNSDK guest credentials");
        } catch (Throwable t) {
            AppLog.error(LOG_TAG, "insertImage: " + t.getMessage());
            return null;
        }
    }

    private String readStreamToString(InputStream in) {
        // Reads the whole stream as UTF-8 in 4096-char chunks. A null stream or any read error
        // yields "", and partial text read before the error is discarded.
        if (in == null) return "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) builder.append(buffer, 0, read);
            return builder.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (reader != null) try { reader.close(); } catch (Exception ignored) {}
        }
    }

    /** 仅接受带主机、不含用户信息的 HTTPS URL，否则返回空串 */
    private String sanitizeHttpsUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            Uri uri = Uri.parse(url.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            if (TextUtils.isEmpty(uri.getHost())) return "";
            if (!TextUtils.isEmpty(uri.getUserInfo())) return "";
            return uri.toString();
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * A page must match the home origin or the promotion origin. For a promotion-origin page, the
     * session token must be unchanged since openPromotionUrl; otherwise the WebView is sent back
     * and every action is refused. A page that is only promotion may call just PROMOTION_ACTIONS.
     * Example: a promotion-only page calling httpPost fails the last check, while a trusted page
     * calling httpPost passes.
     */
    private boolean isBridgeAllowed(String action) {
        String pageUrl = currentPageUrl;
        boolean trustedPage = isTrustedPage(pageUrl);
        boolean promotionPage = isPromotionPage(pageUrl);
        if (!trustedPage && !promotionPage) {
            AppLog.warn(LOG_TAG, "blocked bridge call from untrusted page: " + action);
            return false;
        }
        if (promotionPage) {
            String currentSession = SessionStore.getInstance().getToken();
            if (!TextUtils.equals(promotionSessionToken, currentSession)) {
                AppLog.warn(LOG_TAG, "blocked bridge call after promotion session changed: " + action);
                // The redirect is posted on each blocked call, so several calls queue several
                // redirects.
                goBackOrUserCenter();
                return false;
            }
            if (!trustedPage && !PROMOTION_ACTIONS.contains(action)) {
                AppLog.warn(LOG_TAG, "blocked bridge call from promotion page: " + action);
                return false;
            }
        }
        return true;
    }

    /**
     * Trusted means same origin as the configured home URL, or for file URLs, under the home
     * file's directory.
     */
    private boolean isTrustedPage(String url) {
        return isSameOrigin(url, HomeUrlConfig.getInstance().getHomeUrl());
    }

    private boolean isSameOrigin(String url, String baseUrl) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(baseUrl)) return false;
        try {
            Uri pageUri = Uri.parse(url);
            Uri baseUri = Uri.parse(baseUrl);
            String pageScheme = lowerCase(pageUri.getScheme());
            String baseScheme = lowerCase(baseUri.getScheme());
            if (!TextUtils.equals(pageScheme, baseScheme)) return false;
            // For file URLs, the page path must start with the home path cut after its last slash.
            // Example: home /android_asset/h5/index.html gives the prefix /android_asset/h5/, so
            // /android_asset/h5/pay.html passes and /android_asset/other.html fails.
            if ("file".equals(pageScheme)) {
                String path = baseUri.getPath();
                int slash = path == null ? -1 : path.lastIndexOf('/');
                if (slash >= 0) path = path.substring(0, slash + 1);
                return !TextUtils.isEmpty(path)
                        && pageUri.getPath() != null
                        && pageUri.getPath().startsWith(path);
            }
            return TextUtils.equals(originOf(url), originOf(baseUrl));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isPromotionPage(String url) {
        // An empty origin never matches, so no page counts as a promotion page until
        // openPromotionUrl has set promotionOrigin.
        String origin = originOf(url);
        return !TextUtils.isEmpty(origin) && TextUtils.equals(origin, promotionOrigin);
    }

    private String originOf(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            Uri uri = Uri.parse(url);
            String scheme = lowerCase(uri.getScheme());
            String host = lowerCase(uri.getHost());
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) return "";
            int port = uri.getPort();
            if (port < 0) {
                if ("https".equals(scheme)) port = 443;
                else if ("http".equals(scheme)) port = 80;
            }
            return scheme + "://" + host + ":" + port;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String lowerCase(String value) {
        // Locale.US keeps case mapping independent of the device locale, such as Turkish dotted
        // and dotless i.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * With a host, the user_center page is loaded; otherwise the WebView steps back if it has
     * history, and does nothing if it does not.
     */
    private void goBackOrUserCenter() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PageLoader host = hostRef.get();
                if (host != null) { host.loadPage("user_center"); return; }
                WebView wv = webViewRef.get();
                if (wv != null && wv.canGoBack()) wv.goBack();
            }
        });
    }

    /**
     * Runs on the caller's thread; all callers invoke it from posted main-thread runnables. The
     * msg argument is not passed to the observer.
     */
    private void notifyLoginFailed(final String msg) {
        IGPUserObsv obsv = QNApiFactory.getQNApi().getLoginCallback();
        if (obsv == null) return;
        GPUserResult fail = new GPUserResult();
        fail.setCode(GPUserResult.userResultLoginFail);
        try {
            obsv.onFinish(fail);
        } catch (Throwable t) {
            AppLog.error(LOG_TAG, "fail callback error", t);
        }
    }

    /**
     * optString returns "" for missing keys, so a payload without uid or token is rejected as
     * null. rate and currencySymbols are stored as JSON text, or "" when they are absent or not
     * objects. The timestamp is the local time of parsing.
     */
    private GPUserResult parseLoginResult(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) return null;
        try {
            JSONObject obj = new JSONObject(jsonStr);
            String uid = obj.optString("uid");
            String token = obj.optString("token");
            if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) return null;
            GPUserResult result = new GPUserResult();
            result.setAccountNo(uid);
            result.setToken(token);
            result.setAgeStatus(obj.optInt("ageStatus", 0));
            result.setBirthday(obj.optString("birthday", ""));
            result.setExtraParam(obj.optString("extraParam", ""));
            JSONObject rate = obj.optJSONObject("rate");
            JSONObject currencySymbols = obj.optJSONObject("currencySymbols");
            result.setRateJson(rate == null ? "" : rate.toString());
            result.setCurrencySymbolsJson(currencySymbols == null ? "" : currencySymbols.toString());
            result.setTimeStamp(String.valueOf(System.currentTimeMillis()));
            return result;
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "parseLoginJson: " + e.getMessage());
            return null;
        }
    }

    /**
     * The raw value is trimmed and parsed as an int. Only codes from Succeed through
     * LoginOutofDate pass; empty, non-numeric or out-of-range input such as "abc" gives
     * OtherError.
     */
    private int parsePayResult(String raw) {
        if (TextUtils.isEmpty(raw)) return GPPayResult.GPSDKPayResultCodeOtherError;
        try {
            int code = Integer.parseInt(raw.trim());
            if (code >= GPPayResult.GPSDKPayResultCodeSucceed
                    && code <= GPPayResult.GPSDKPayResultCodeLoginOutofDate) return code;
        } catch (Exception ignored) {
        }
        return GPPayResult.GPSDKPayResultCodeOtherError;
    }

    /**
     * Reflection reads SDK_VERSION_NAME, or VERSION_NAME when that field does not exist, so
     * whichever constant BuildConfig defines is used. A null or blank value, or any failure, gives
     * "".
     */
    private String resolveSdkVersionName() {
        try {
            Object value;
            try {
                value = BuildConfig.class.getField("SDK_VERSION_NAME").get(null);
            } catch (NoSuchFieldException e) {
                value = BuildConfig.class.getField("VERSION_NAME").get(null);
            }
            String version = value == null ? "" : String.valueOf(value).trim();
            if (!TextUtils.isEmpty(version)) return version;
        } catch (Throwable t) {
            AppLog.warn(LOG_TAG, "resolveSdkVersionName fallback: " + t.getMessage());
        }
        return "";
    }

    /**
     * Reads versionName for the Activity's application package; if the Activity is gone or the
     * lookup fails, it returns "".
     */
    private String resolveHostAppVersion() {
        android.content.Context ctx = activityRef.get();
        ctx = ctx != null ? ctx.getApplicationContext() : null;
        if (ctx == null) return "";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version = info.versionName;
            return version == null ? "" : version.trim();
        } catch (Throwable t) {
            AppLog.warn(LOG_TAG, "resolveHostAppVersion fallback: " + t.getMessage());
            return "";
        }
    }

    /**
     * Used only for the verbose response log. Text that already looks like JSON is returned as is.
     * Otherwise it is Base64-decoded, and the decoded text is used if it looks like JSON; if not,
     * the trimmed original is kept.
     */
    private String normalizeJsonPayload(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (TextUtils.isEmpty(text)) return "";
        if (looksLikeJsonObject(text)) return text;

        try {
            byte[] decoded = Base64.decode(text, Base64.DEFAULT);
            String decodedText = new String(decoded, "UTF-8").trim();
            if (looksLikeJsonObject(decodedText)) return decodedText;
        } catch (Throwable ignored) {
        }
        return text;
    }

    /**
     * Checks only the outer brackets and does not validate the content. For example, "{}" and
     * "[1]" pass, while "{x" fails.
     */
    private boolean looksLikeJsonObject(String text) {
        if (TextUtils.isEmpty(text)) return false;
        return (text.startsWith("{") && text.endsWith("}"))
                || (text.startsWith("[") && text.endsWith("]"));
    }
}
