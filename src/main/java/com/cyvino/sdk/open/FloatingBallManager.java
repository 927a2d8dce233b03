/*
 * Shows a floating ball by laying one transparent, full-window WebView over the host activity's
 * decor view. Touches reach it only when they start inside a hit rectangle that the page reports.
 * The public methods other than getInstance post their work to the main looper, so the webView,
 * visuallyHidden and hitRect changes they make run on the UI thread in posting order.
 * attachToActivity either re-raises the existing view or tears it down and builds a new one. The
 * new view gets script injection, request interception and a JS bridge, then loads the home URL.
 * teardown undoes that wiring. visuallyHidden survives a rebind but is cleared by show, hide and
 * renderer loss.
 */
package com.cyvino.sdk.open;

import app.webbridge.WebBridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import config.HomeUrlConfig;
import intercept.ResourceInterceptor;
import overlay.PageNavigator;
import util.InjectScriptProvider;

import java.lang.ref.WeakReference;

/**
 * 悬浮球 WebView 管理。
 */
public class FloatingBallManager {

    /**
     * Name the bridge object is exposed under to page scripts; teardown removes it under the same
     * name.
     */
    private static final String JS_BRIDGE_NAME = "QNSDKBridge";

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls share one instance.
     */
    private static FloatingBallManager instance;

    /**
     * Replaced on every new attach and nulled in teardown; onPageStarted forwards each navigated
     * URL to it.
     */
    private WebBridge bridge;

    /**
     * Current overlay view, or null when nothing is attached.
     */
    private QNFloatingWebView webView;
    /**
     * Weak, so the manager does not keep a finished activity reachable; teardown resets it to an
     * empty reference.
     */
    private WeakReference<Activity> hostRef = new WeakReference<>(null);

    /**
     * True once a view is attached; rebindIfShowing checks it to decide whether to follow the user
     * to a new activity.
     */
    private boolean showing;
    /**
     * Views may only be touched on the UI thread, so every posted action runs through this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Page-level hide: the view stays attached, but the ball is hidden through a script call and
     * touches pass through.
     */
    private boolean visuallyHidden;
    /**
     * Hit area in pixels, reused between calls and copied into the view by updateHitRect.
     */
    private final RectF hitRect = new RectF();

    private FloatingBallManager() {
    }

    /**
     * Host given to the current bridge; replaced and cleared together with it.
     */
    private FloatingBridgeHost bridgeHost;

    /**
     * Called with forceNewAttach true from show, which starts visible, and false from
     * rebindIfShowing, which keeps the hidden state. Returns without change if the activity is
     * finishing, has no window, or its decor view is not a ViewGroup.
     */
    private void attachToActivity(final Activity hostCtx, boolean forceNewAttach) {
        if (hostCtx.isFinishing()) {
            return;
        }
        if (forceNewAttach) {
            visuallyHidden = false;
        }
        Window window = hostCtx.getWindow();
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return;
        }
        ViewGroup decorGroup = (ViewGroup) decor;

        // 已附着在当前 Activity 上: 只置顶并恢复显示状态
        if (webView != null && hostRef.get() == hostCtx && webView.getParent() == decorGroup) {
            // Raises the overlay above any views the activity added after it.
            webView.bringToFront();
            // Reapplies the current visual state; both calls post, so they run after this method
            // returns.
            if (visuallyHidden) {
                hideVisually();
            } else {
                showVisually();
            }
            showing = true;
            FlagControl.isFloatingOpen = true;
            return;
        }

        // 需要新建或迁移: 销毁旧 WebView
        boolean keepHidden = visuallyHidden;
        // The old view must be destroyed before a new one is built for a different activity or
        // parent; false keeps visuallyHidden for the line below.
        teardown(false);
        // A rebind keeps the hidden state, while a fresh show always starts visible.
        visuallyHidden = forceNewAttach ? false : keepHidden;

        QNFloatingWebView wv;
        // Construction failures are caught; the old view is already gone, so the manager ends up
        // marked not showing.
        try {
            wv = new QNFloatingWebView(hostCtx);
        } catch (Throwable t) {
            showing = false;
            FlagControl.isFloatingOpen = false;
            return;
        }

        // Transparent, so the host UI shows through everywhere the page draws nothing.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setVerticalScrollBarEnabled(false);

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs the provider script after every page load, then calls the page's local show
                // or hide function. The guarded expression does nothing if that function is
                // undefined.
                String script = InjectScriptProvider.getInjectScript(hostCtx);
                if (script != null && view != null) {
                    try {
                        view.evaluateJavascript(script, null);
                    } catch (Throwable ignored) {
                    }
                }
                if (view != null) {
                    try {
                        // Reads visuallyHidden at finish time, so a hide requested while the page
                        // was still loading still takes effect.
                        String call = visuallyHidden
                                ? "try{window.__QNSDK_hideFloatingBallLocal&&window.__QNSDK_hideFloatingBallLocal();}catch(e){}"
                                : "try{window.__QNSDK_showFloatingBallLocal&&window.__QNSDK_showFloatingBallLocal();}catch(e){}";
                        view.evaluateJavascript(call, null);
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Keeps the bridge's current page in step with each navigation.
                if (bridge != null) {
                    bridge.setCurrentPage(url);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Drops the dead view and resets all state, including the hidden flag. Returning
                // true tells the WebView the app handled the crash, so the process is not killed.
                teardown(true);
                showing = false;
                FlagControl.isFloatingOpen = false;
                hitRect.setEmpty();
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // An interceptor response wins; otherwise the request loads normally.
                WebResourceResponse injected = ResourceInterceptor.intercept(hostCtx, request);
                if (injected != null) {
                    return injected;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // String-URL overload used on older API levels, with the same interceptor-first
                // logic.
                WebResourceResponse injected = ResourceInterceptor.intercept(hostCtx, url);
                if (injected != null) {
                    return injected;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return url != null && url.startsWith("qnsdk://");
            }
        });

        // Host and bridge are bound to this activity and recreated on every new attach.
        FloatingBridgeHost host = new FloatingBridgeHost(hostCtx);
        bridgeHost = host;
        WebBridge br = new WebBridge(hostCtx, wv, host);
        bridge = br;
        wv.addJavascriptInterface(br, JS_BRIDGE_NAME);

        // Added at full size to the decor view; QNFloatingWebView's touch filter keeps it from
        // blocking the activity.
        decorGroup.addView(wv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wv.bringToFront();

        // State is recorded only after the view is added, so a failure above leaves webView null.
        webView = wv;
        hostRef = new WeakReference<>(hostCtx);
        showing = true;
        FlagControl.isFloatingOpen = true;

        // The bridge receives the home URL before loading starts, so it knows the page even before
        // onPageStarted fires.
        String url = HomeUrlConfig.getInstance().getHomeUrl();
        br.setCurrentPage(url);
        wv.loadUrl(url);
    }

    public static synchronized FloatingBallManager getInstance() {
        if (instance == null) {
            instance = new FloatingBallManager();
        }
        return instance;
    }

    /**
     * clearHiddenFlag is true for hide and renderer loss, and false when migrating to another
     * activity. The order is: remove the interface, stop loading, blank the page, detach from the
     * parent, then destroy the detached view. Exceptions are swallowed so the fields are still
     * cleared, and hostRef and bridgeHost are reset even when there is no view.
     */
    private void teardown(boolean clearHiddenFlag) {
        if (clearHiddenFlag) {
            visuallyHidden = false;
        }
        WebView wv = this.webView;
        if (wv != null) {
            try {
                wv.removeJavascriptInterface(JS_BRIDGE_NAME);
                wv.stopLoading();
                wv.loadUrl("about:blank");
                ViewParent parent = wv.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(wv);
                }
                wv.destroy();
            } catch (Throwable ignored) {
            }
            this.webView = null;
            this.bridge = null;
        }
        this.hostRef = new WeakReference<>(null);
        this.bridgeHost = null;
    }

    /**
     * 把指定语言推给当前浮窗页，立即切换工具栏等文案。
     */
    public void applyLanguage(final String lang) {
        // Null or empty languages are ignored. The language is not stored, so a view created later
        // does not receive it from here.
        if (TextUtils.isEmpty(lang)) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                WebView wv = webView;
                if (wv == null) {
                    return;
                }
                String js = InjectScriptProvider.getLanguageScript(lang);
                try {
                    wv.evaluateJavascript(js, null);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Full removal; with showing false, rebindIfShowing does nothing until show is called again.
     */
    public void hide() {
        main.post(new Runnable() {
            @Override
            public void run() {
                teardown(true);
                showing = false;
                FlagControl.isFloatingOpen = false;
                hitRect.setEmpty();
            }
        });
    }

    /**
     * Sets the flag even with no view, so the next page load or rebind honours it. Emptying the
     * hit rectangle makes every touch pass through.
     */
    public void hideVisually() {
        main.post(new Runnable() {
            @Override
            public void run() {
                visuallyHidden = true;
                QNFloatingWebView wv = webView;
                if (wv == null) {
                    return;
                }
                hitRect.setEmpty();
                wv.updateHitRect(hitRect);
                try {
                    wv.evaluateJavascript(
                            "try{window.__QNSDK_hideFloatingBallLocal&&window.__QNSDK_hideFloatingBallLocal();}catch(e){}",
                            null);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Reads showing on the caller's thread before posting; a null activity is ignored.
     */
    public void rebindIfShowing(final Activity activity) {
        if (!showing || activity == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                attachToActivity(activity, false);
            }
        });
    }

    /**
     * Converts dp to pixels with the display density. For example, at density 2.0, left 10, top
     * 20, width 50 and height 50 become the rect (20, 40, 120, 140). Ignored, and not remembered,
     * when no view exists.
     */
    public void setHitRect(final float leftDp, final float topDp, final float widthDp, final float heightDp) {
        main.post(new Runnable() {
            @Override
            public void run() {
                QNFloatingWebView wv = webView;
                if (wv == null) {
                    return;
                }
                float density = wv.getResources().getDisplayMetrics().density;
                hitRect.set(
                        leftDp * density,
                        topDp * density,
                        (leftDp + widthDp) * density,
                        (topDp + heightDp) * density);
                wv.updateHitRect(hitRect);
            }
        });
    }

    /**
     * A null activity is ignored; the attach runs later on the main thread.
     */
    public void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                attachToActivity(activity, true);
            }
        });
    }

    /**
     * Restores only the page-side ball; the hit rectangle stays empty until setHitRect runs again.
     */
    public void showVisually() {
        main.post(new Runnable() {
            @Override
            public void run() {
                visuallyHidden = false;
                WebView wv = webView;
                if (wv == null) {
                    return;
                }
                try {
                    wv.evaluateJavascript(
                            "try{window.__QNSDK_showFloatingBallLocal&&window.__QNSDK_showFloatingBallLocal();}catch(e){}",
                            null);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * 只有按下点落在热区内的手势由 WebView 处理,
     * 热区外的手势不消费,交给下层视图接收。
     * 同一次按下的后续事件沿用按下时的判定结果。
     */
    public static class QNFloatingWebView extends WebView {
        /**
         * Hit area in pixels, in this view's own coordinates.
         */
        private final RectF hitRect = new RectF();
        /**
         * Decided on ACTION_DOWN and reused for every later event of the same gesture.
         */
        private boolean owningGesture;

        public QNFloatingWebView(Context context) {
            super(context);
        }

        public QNFloatingWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Returning false on ACTION_DOWN lets the parent offer the touch to views beneath this
         * one. An empty rect therefore passes every touch through. With the rect (20, 40, 120,
         * 140), a press at (50, 50) is kept. Once a gesture is owned, the parent is asked not to
         * intercept, and true is returned even if the WebView itself ignores the event.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                boolean inside = !hitRect.isEmpty() && hitRect.contains(ev.getX(), ev.getY());
                if (!inside) {
                    owningGesture = false;
                    return false;
                }
                owningGesture = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            if (!owningGesture) {
                return false;
            }
            super.dispatchTouchEvent(ev);
            return true;
        }

        /**
         * Copies the values, so later changes to the caller's RectF do not affect this view.
         */
        public void updateHitRect(RectF newRect) {
            hitRect.set(newRect);
        }
    }

    /**
     * Bridge callbacks for the overlay; only page navigation does anything here.
     */
    private final class FloatingBridgeHost implements WebBridge.BridgeHost {

        private final WeakReference<Activity> bindActivity;

        FloatingBridgeHost(Activity activity) {
            this.bindActivity = new WeakReference<>(activity);
        }

        /**
         * Prefers the activity this host was built for and falls back to the manager's current
         * host. Returns null when both are gone or finishing.
         */
        private Activity currentHost() {
            Activity bound = bindActivity.get();
            if (bound != null && !bound.isFinishing()) {
                return bound;
            }
            Activity current = hostRef.get();
            if (current != null && !current.isFinishing()) {
                return current;
            }
            return null;
        }

        @Override
        public void closeWebView() {
            // 浮窗没有关闭动作
        }

        /**
         * Opens the URL through PageNavigator on a live host; does nothing without a live host or
         * with an empty URL.
         */
        @Override
        public void loadPage(String url) {
            Activity host = currentHost();
            if (host == null || TextUtils.isEmpty(url)) {
                return;
            }
            PageNavigator.getInstance().show(host, url);
        }

        @Override
        public void markLoginDispatched() {
            // 浮窗无需处理
        }

        @Override
        public void requestSavePermissionFromBridge(String callbackId) {
            // 浮窗不处理保存权限请求
        }
    }

}
