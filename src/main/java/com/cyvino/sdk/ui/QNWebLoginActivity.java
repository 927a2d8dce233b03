/*
 * Hosts a full-screen transparent WebView that shows login-related pages and talks to them through
 * a JS bridge. onCreate loads the page named by the page extra, or login, with URLs from
 * HomeUrlConfig. The bridge is exposed as QNSDKBridge and calls back into the BridgeHost methods
 * to load pages, close, mark the login as reported and ask for save permission. If the activity
 * closes while on a login page and no result has been reported, the registered login callback gets
 * one failure result. A save-permission request keeps its data pending until the system answers,
 * then pushes the outcome to the page's JS handler.
 */
package com.cyvino.sdk.ui;

import config.HomeUrlConfig;
import intercept.ResourceInterceptor;
import util.AppLog;
import util.InjectScriptProvider;
import app.webbridge.WebBridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyvino.sdk.open.GPUserResult;
import com.cyvino.sdk.open.IGPUserObsv;
import com.cyvino.sdk.open.QNApiFactory;

import org.json.JSONObject;

/**
 * sdk 内嵌 WebView 登录页：交互登录后通过 JS bridge 回传结果。
 */
public class QNWebLoginActivity extends Activity implements WebBridge.BridgeHost {

    /**
     * Null after a failed creation, after the renderer is lost, or after onDestroy; the methods
     * that touch it check for null first.
     */
    private WebView webView;
    private WebBridge bridge;
    /**
     * Set by the bridge through markLoginDispatched or by the fallback itself; once true, the
     * fallback never fires again.
     */
    private boolean loginDispatched = false;
    /**
     * True for login, register, quick_login or an empty page name; the failure fallback fires only
     * while this is true.
     */
    private boolean loginPage = true;

    /** 保存权限请求的待处理数据，权限结果由 onRequestPermissionsResult 处理 */
    private String pendingSaveData;
    /**
     * Lets onRequestPermissionsResult pick out the save-permission answer and ignore other request
     * codes.
     */
    private static final int REQ_SAVE_PERM = 36881;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Building the WebView can throw. The caller then still gets the failure result and the
        // activity closes before setupWebView, which needs webView.
        try {
            webView = new WebView(this);
        } catch (Throwable e) {
            AppLog.e("WebLogin", "create WebView failed: " + e.getMessage());
            dispatchLoginResult();
            finish();
            return;
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(webView, lp);

        setupWebView();

        String page = getIntent().getStringExtra("page");
        // With no extra, the login page is shown, which also keeps the failure fallback armed.
        if (TextUtils.isEmpty(page)) page = "login";
        loadPage(page);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowFileAccess(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拦截 qnsdk:// 自定义协议跳转
                if (url != null && url.startsWith("qnsdk://")) {
                    // Returning true cancels the navigation; these URLs are only logged and never
                    // loaded.
                    AppLog.d("WebLogin", "scheme intercept: " + url);
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The interceptor may supply a response itself; null lets the WebView load the
                // resource normally. This overload serves newer platforms, the String one below
                // serves older ones.
                WebResourceResponse r = ResourceInterceptor.intercept(QNWebLoginActivity.this, request);
                return r != null ? r : super.shouldInterceptRequest(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse r = ResourceInterceptor.intercept(QNWebLoginActivity.this, url);
                return r != null ? r : super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Keeps the bridge's current page in step with every navigation, including links
                // followed inside the page rather than through loadPage.
                if (bridge != null) bridge.setCurrentPage(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Injects the script after every finished page, so each new page gets it too;
                // evaluation errors are ignored.
                String src = InjectScriptProvider.getInjectScript(QNWebLoginActivity.this);
                if (src != null && view != null) {
                    try { view.evaluateJavascript(src, null); } catch (Throwable ignore) { /* noop */ }
                }
            }

            /** 捕获 Renderer 进程异常终止，防止 Native 闪退 */
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                AppLog.e("WebLogin", "onRenderProcessGone crashed=" + (detail != null && detail.didCrash()));
                // A WebView whose renderer is gone can't be reused, so it is detached, destroyed
                // and nulled. Returning true tells the system the app handled the loss, which
                // keeps the app process alive. The login caller then gets the fallback result and
                // the activity closes.
                WebView old = webView;
                if (old != null) {
                    try {
                        // 从 view 树移除再销毁
                        ViewGroup parent = (ViewGroup) old.getParent();
                        if (parent != null) parent.removeView(old);
                        old.destroy();
                    } catch (Throwable ignore) { /* noop */ }
                    webView = null;
                }
                dispatchLoginResult();
                if (!isFinishing()) finish();
                return true;
            }
        });

        // The bridge is given this activity as its host; the JS name QNSDKBridge must match the
        // one removed in onDestroy.
        bridge = new WebBridge(this, webView, this);
        webView.addJavascriptInterface(bridge, "QNSDKBridge");
    }

    // --- BridgeHost 实现 ---

    @Override
    public void loadPage(String page) {
        if (webView == null) return;
        // Recomputed on every load, so moving from login to another page disarms the fallback:
        // after loadPage("user_center"), closing sends nothing.
        loginPage = isLoginPage(page);
        String url = HomeUrlConfig.getInstance().getPageUrl(page);
        AppLog.d("WebLogin", "loadPage " + page + " -> " + url);
        if (bridge != null) bridge.setCurrentPage(url);
        webView.loadUrl(url);
    }

    @Override
    public void closeWebView() {
        // The isFinishing check avoids a second finish when the bridge closes the page more than
        // once.
        if (!isFinishing()) finish();
    }

    @Override
    public void markLoginDispatched() {
        loginDispatched = true;
    }

    private boolean isLoginPage(String page) {
        // An empty name counts as a login page, matching the default chosen in onCreate.
        if (TextUtils.isEmpty(page)) return true;
        return "login".equals(page) || "register".equals(page) || "quick_login".equals(page);
    }

    @Override
    public void onBackPressed() {
        // Reports before the default back handling finishes the activity; the call in onDestroy
        // then does nothing because loginDispatched is set.
        dispatchLoginResult();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also covers closes that don't pass through back, such as finish from the bridge or the
        // system; the flags make repeated calls do nothing.
        dispatchLoginResult();
        WebView old = webView;
        if (old != null) {
            try {
                // The interface is removed and loading stopped before destroy, so the page can't
                // call into the bridge while it is being torn down.
                old.removeJavascriptInterface("QNSDKBridge");
                old.stopLoading();
                old.loadUrl("about:blank");
                // 先从父容器移除再 destroy
                ViewGroup parent = (ViewGroup) old.getParent();
                if (parent != null) parent.removeView(old);
                old.destroy();
            } catch (Exception e) {
                AppLog.w("WebLogin", "destroy webview: " + e.getMessage());
            }
            webView = null;
            // Cleared together with the WebView it was bound to.
            bridge = null;
        }
        super.onDestroy();
    }

    /**
     * 登录结果兜底（无任何结果数据）
     * 登录页关闭时若尚未回调登录结果，给游戏一个 code=-1
     */
    private void dispatchLoginResult() {
        // Returns early when not on a login page, when already reported, or when no login callback
        // is registered; in that last case the flag stays false, so a later call can still report.
        if (!loginPage) return;
        if (loginDispatched) return;
        IGPUserObsv cb = QNApiFactory.getQNApi().getLoginCallback();
        if (cb == null) return;
        GPUserResult r = new GPUserResult();
        r.setCode(GPUserResult.userResultLoginFail);
        // An exception from the callback is swallowed, and the result still counts as sent.
        try { cb.onFinish(r); } catch (Throwable ignore) { /* noop */ }
        loginDispatched = true;
    }

    // --- 保存权限 ---

    /** 检查存储权限：已授予直接回调，未授予则请求权限 */
    @Override
    public void requestSavePermissionFromBridge(String data) {
        // From Android 10 the page is told permission is granted without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 写外部存储不需要权限
            notifySavePermResult(data, true);
            return;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            notifySavePermResult(data, true);
            return;
        }
        // 已有待处理请求在等待系统回调，拒绝本次请求
        if (!TextUtils.isEmpty(pendingSaveData)) {
            notifySavePermResult(data, false);
            return;
        }
        // Only one request may be pending at a time; a second request made before the system
        // answers is refused at once with false.
        pendingSaveData = data;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_SAVE_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_SAVE_PERM) return;
        // An empty result array, as when the request is cancelled, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        String data = pendingSaveData;
        // Cleared before notifying so the page can start a new request from its handler.
        pendingSaveData = null;
        if (!TextUtils.isEmpty(data)) {
            notifySavePermResult(data, granted);
        }
    }

    private void notifySavePermResult(String data, boolean granted) {
        // Empty data is never reported, so a request made with empty data gets no answer.
        if (webView == null || TextUtils.isEmpty(data)) return;
        // The handler is called only if the page defined it; JSONObject.quote escapes quotes and
        // backslashes so the data stays one JS string literal, e.g. a"b becomes "a\"b".
        String js = "window.__QNSDK_onSavePerm && window.__QNSDK_onSavePerm("
                + JSONObject.quote(data) + "," + (granted ? "true" : "false") + ");";
        try {
            webView.loadUrl("javascript:" + js);
        } catch (Throwable t) {
            AppLog.w("WebLogin", "notifySavePermResult: " + t.getMessage());
        }
    }
}
