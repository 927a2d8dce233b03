/*
 * Shows a full-screen transparent WebView overlay on top of a host Activity's decor view, loads
 * pages by key through HomeUrlConfig, and exposes a WebBridge to the page as QNSDKBridge. show
 * posts to the main thread, where ensureContainer builds or reuses the container and WebView,
 * attachToHost places the container topmost in the decor view, and loadPage points the WebView at
 * the page URL. The bridge calls back into this object to close the overlay, switch pages, mark a
 * login result as delivered or ask about save permission. Closing the overlay or losing the render
 * process first reports a login failure if a login page was showing and no result was dispatched,
 * then tears the views down.
 */
package overlay;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.webbridge.WebBridge;

import config.HomeUrlConfig;

import intercept.ResourceInterceptor;

import com.cyvino.sdk.open.GPUserResult;
import com.cyvino.sdk.open.IGPUserObsv;
import com.cyvino.sdk.open.QNApiFactory;

import util.AppLog;
import util.InjectScriptProvider;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** 在宿主 Activity 上以浮层 WebView 加载并显示指定页面 */
public class PageNavigator implements WebBridge.BridgeHost {

    private static final String TAG = "WebOverlay";

    /**
     * Process-wide singleton, so at most one overlay exists at a time, on the most recent host.
     */
    private static final PageNavigator instance = new PageNavigator();
    /**
     * Used by show and closeWebView to move work onto the main thread before it touches views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so the overlay does not keep a finished Activity alive; it starts empty and is
     * emptied again on dismiss.
     */
    private WeakReference<Activity> hostActivity = new WeakReference<Activity>(null);
    private FrameLayout container;
    private WebView webView;
    private WebBridge bridge;
    /**
     * Defaults to true and is reset to true on teardown; together with loginDispatched it decides
     * whether closing reports a cancelled login.
     */
    private boolean loginPage = true;
    private String currentPage;
    private boolean loginDispatched;

    public static PageNavigator getInstance() {
        return instance;
    }

    private PageNavigator() {
    }

    @Override
    public void closeWebView() {
        // Teardown is posted so it runs on the main thread even when the bridge calls in from
        // another thread; the null check inside covers an overlay that was already torn down
        // before the post ran.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView == null) return;
                dismiss();
            }
        });
    }

    @Override
    public void loadPage(String pageKey) {
        // Does nothing until ensureContainer has created a WebView; an empty key falls back to
        // login.
        if (webView == null) return;
        if (TextUtils.isEmpty(pageKey)) pageKey = "login";
        currentPage = pageKey;
        // Example: "register" or "quick_login" counts as a login page, while "announcement_popup"
        // does not.
        loginPage = isLoginPage(pageKey);

        String url = HomeUrlConfig.getInstance().getPageUrl(pageKey);
        AppLog.i(TAG, "loadPage " + pageKey + " -> " + url);
        // 同步当前页面 URL 给桥
        if (bridge != null) {
            bridge.setCurrentPage(url);
        }
        webView.loadUrl(url);
    }

    @Override
    public void markLoginDispatched() {
        // Once set, notifyLoginCancelled stays silent until destroyWebView resets the flag.
        loginDispatched = true;
    }

    @Override
    public void requestSavePermissionFromBridge(String callbackToken) {
        if (webView == null || TextUtils.isEmpty(callbackToken)) return;
        // From API 29 (Android 10) the page is told the permission is granted without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 及以上直接按已授权处理
            notifySavePermResult(callbackToken, true);
            return;
        }
        Activity activity = hostActivity.get();
        if (activity == null) {
            notifySavePermResult(callbackToken, false);
            return;
        }
        // The permission is only checked and never requested; the page gets the current state
        // either way.
        boolean hasPerm = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPerm) {
            AppLog.w(TAG, "save permission not granted, overlay won't trigger runtime request");
        }
        notifySavePermResult(callbackToken, hasPerm);
    }

    private boolean isLoginPage(String pageKey) {
        if (TextUtils.isEmpty(pageKey)) {
            return true;
        }
        return "login".equals(pageKey) || "register".equals(pageKey) || "quick_login".equals(pageKey);
    }

    /**
     * Reports at most once per overlay, and only while a login page is shown and no result has
     * been delivered through markLoginDispatched or an earlier call here.
     */
    private void notifyLoginCancelled() {
        if (!loginPage || loginDispatched) {
            return;
        }
        IGPUserObsv callback = QNApiFactory.getQNApi().getLoginCallback();
        if (callback == null) {
            return;
        }
        GPUserResult result = new GPUserResult();
        // The result carries only the failure code; no account data is set.
        result.setCode(GPUserResult.userResultLoginFail);
        try {
            callback.onFinish(result);
        } catch (Throwable ignored) {
        }
        // The flag is set even when the callback throws, so a later close does not report again.
        loginDispatched = true;
    }

    private void notifySavePermResult(final String callbackToken, final boolean granted) {
        WebView target = webView;
        if (target == null || TextUtils.isEmpty(callbackToken)) return;
        // JSONObject.quote turns the token into a quoted JS string, and the leading existence
        // check keeps the call from failing on a page without the handler. Example: token abc
        // granted gives window.__QNSDK_onSavePerm && window.__QNSDK_onSavePerm("abc",true);
        String js = "window.__QNSDK_onSavePerm && window.__QNSDK_onSavePerm("
                + JSONObject.quote(callbackToken) + "," + (granted ? "true" : "false") + ");";
        try {
            target.loadUrl("javascript:" + js);
        } catch (Throwable e) {
            AppLog.w(TAG, "notifySavePermResult: " + e.getMessage());
        }
    }

    /**
     * The WebView is unhooked from the bridge, stopped, blanked and detached from its parent
     * before destroy is called. resetHostRef is false when ensureContainer rebuilds for a new
     * host, because it assigns the reference itself right afterwards.
     */
    private void destroyWebView(boolean resetHostRef) {
        if (webView != null) {
            try {
                webView.removeJavascriptInterface("QNSDKBridge");
                webView.stopLoading();
                webView.loadUrl("about:blank");
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.destroy();
            } catch (Throwable e) {
                AppLog.w(TAG, "destroy webview: " + e.getMessage());
            }
            // Cleared even when teardown threw, so the next show always builds a new WebView.
            webView = null;
            bridge = null;
        }
        if (container != null) {
            ViewParent parent = container.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(container);
            }
            container.removeAllViews();
            container = null;
        }
        // Page state returns to its defaults: login page, nothing dispatched, no page key.
        loginDispatched = false;
        loginPage = true;
        currentPage = null;
        if (resetHostRef) {
            hostActivity = new WeakReference<Activity>(null);
        }
    }

    /**
     * currentPage is read before destroyWebView clears it. notifyLoginCancelled must run first,
     * because destroyWebView resets loginPage to true and loginDispatched to false, which would
     * make any page, including an announcement popup, report a cancelled login.
     */
    private void dismiss() {
        String page = currentPage;
        notifyLoginCancelled();
        destroyWebView(true);
        if ("announcement_popup".equals(page)) {
            QNApiFactory.getQNApi().onAnnouncementPopupClosed();
        }
    }

    /**
     * Reuses the existing overlay only when a WebView exists and the host is the same Activity;
     * any other case rebuilds from scratch.
     */
    private void ensureContainer(Activity activity) {
        Activity previous = hostActivity.get();
        if (webView != null && previous == activity) {
            return;
        }
        destroyWebView(false);
        hostActivity = new WeakReference<Activity>(activity);

        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.TRANSPARENT);
        // A clickable container consumes touches that the WebView does not handle, so they do not
        // reach the host's views underneath.
        container.setClickable(true);

        try {
            webView = new WebView(activity);
        } catch (Throwable e) {
            AppLog.e(TAG, "create WebView failed: " + e.getMessage());
            // With no WebView, attachToHost skips because container is null and loadPage returns
            // early; the login cancellation fires because teardown has just reset loginPage to
            // true and loginDispatched to false.
            container = null;
            notifyLoginCancelled();
            return;
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(webView, lp);

        setupWebView(activity);
    }

    private void setupWebView(final Activity host) {
        if (webView == null) return;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Pages loaded over HTTPS may not pull in HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Keeps the bridge's notion of the current URL in step with navigations that the
                // page starts by itself, not only those from loadPage.
                if (bridge != null) {
                    bridge.setCurrentPage(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成后注入脚本
                String js = InjectScriptProvider.getInjectScript(host);
                if (js == null || view == null) return;
                try {
                    view.evaluateJavascript(js, null);
                } catch (Throwable ignored) {
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // ResourceInterceptor is asked first, and a null answer falls through to the
                // WebView's normal loading; the URL-only overload below does the same for the
                // older callback.
                WebResourceResponse res = ResourceInterceptor.intercept(host, request);
                if (res != null) return res;
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse res = ResourceInterceptor.intercept(host, url);
                if (res != null) return res;
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("qnsdk://")) {
                    // 拦截 qnsdk:// scheme，不交给 WebView 加载
                    AppLog.i(TAG, "scheme intercept: " + url);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the system the app has handled the lost renderer, so this
                // WebView must not be used again, which is why it is destroyed here. Unlike
                // dismiss, this path skips the announcement-closed notification.
                AppLog.e(TAG, "onRenderProcessGone crashed=" + (detail != null && detail.didCrash()));
                notifyLoginCancelled();
                destroyWebView(true);
                return true;
            }
        });

        // The bridge is created after the client and handed this object as its host, so the page's
        // calls come back into closeWebView, loadPage and the other bridge methods.
        bridge = new WebBridge(host, webView, this);
        // 注入 JS 桥，页面通过 window.QNSDKBridge 调用
        webView.addJavascriptInterface(bridge, "QNSDKBridge");
    }

    /** 在宿主 Activity 上显示指定页面，页面为空时显示 login。 */
    public void show(final Activity host, final String pageKey) {
        AppLog.i(TAG, "show entry host=" + (host == null ? "null" : host.getClass().getSimpleName()) + " page=" + pageKey);
        if (host == null) {
            return;
        }
        // Posted to the main thread; the host may finish between the post and the run, which is
        // why it is checked again here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 宿主已结束时放弃显示
                if (host.isFinishing()) {
                    AppLog.w(TAG, "show: host finishing, abort page=" + pageKey);
                    return;
                }
                AppLog.i(TAG, "show running ensureContainer/attach/loadPage page=" + pageKey);
                // The order matters: the WebView must exist before attaching, and the container
                // must be attached before a page loads. If WebView creation failed, the next two
                // calls return without effect.
                ensureContainer(host);
                attachToHost(host);
                loadPage(TextUtils.isEmpty(pageKey) ? "login" : pageKey);
            }
        });
    }

    private void attachToHost(Activity activity) {
        if (container == null) {
            AppLog.w(TAG, "attachToHost: root is null, skip");
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            AppLog.w(TAG, "attachToHost: decor not ViewGroup, skip");
            return;
        }
        ViewGroup decorGroup = (ViewGroup) decor;
        ViewParent current = container.getParent();
        // A container that sits in another ViewGroup is removed from it first, because a view can
        // have only one parent.
        if (current instanceof ViewGroup && current != decorGroup) {
            ((ViewGroup) current).removeView(container);
        }
        // The container is added only once, so a repeated show on the same host does not add it
        // twice.
        if (container.getParent() == null) {
            decorGroup.addView(container, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Keeps the overlay topmost even if the host added views to the decor view after it was
        // attached.
        container.bringToFront();
        AppLog.i(TAG, "attachToHost done parentChildCount=" + decorGroup.getChildCount()
                + " rootZ=" + decorGroup.indexOfChild(container));
    }
}
