/*
 * Runs the game-facing wrappers end to end against a local back end: install with domain failover,
 * role upload, web login and logout, the pay page with order polling, currency conversion,
 * customer service and the floating ball. Messages meant for Unity are collected through toUnity
 * and checked in arrival order, and posts that reach the back end are recorded in server.posts.
 * idle and waitFor let main-thread and network work finish before asserting. Web pages are driven
 * by calling their WebBridge directly in place of JavaScript.
 */
package com.unity3d.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.cyvino.sdk.open.FlagControl;
import com.cyvino.sdk.open.FloatingBallManager;
import com.cyvino.sdk.open.InitFloatingModel;
import com.cyvino.sdk.ui.QNWebLoginActivity;

import app.webbridge.WebBridge;
import domain.DomainManager;
import session.SessionStore;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.BackEnd;
import testing.SdkTestBase;

/**
 * Install, role report, login, logout, payment, currency, customer service and the floating ball,
 * run from the wrappers as the game calls them.
 */
public class SdkWrappersTest extends SdkTestBase {

    /** Set by a test that wants pay/queryOrder to answer paid. */
    private volatile boolean paid;

    /**
     * The back end answers as usual, except that once paid is set an order query reports payStatus
     * 1. This lets the polling in the payment test end in success.
     */
    @Override
    protected BackEnd backEnd() throws Exception {
        return new BackEnd(activity.getFilesDir(), cfg.signKey) {
            @Override
            protected JSONObject answer(String path, JSONObject request) throws Exception {
                if (paid && path.equals("pay/queryOrder")) {
                    return new JSONObject().put("code", 200).put("data", new JSONObject().put("payStatus", 1));
                }
                return super.answer(path, request);
            }
        };
    }

    /**
     * Binds a free port and closes it on leaving the try block, so the URL points at a local port
     * with no listener and requests to it fail.
     */
    private static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void installPostsInitAndFallsOverToTheNextDomain() throws Exception {
        String dead = deadUrl();
        // Storing the dead URL as the last good one makes install try it first and then fail over
        // to the next candidate.
        activity.getSharedPreferences("qnsdk_domain", Context.MODE_PRIVATE).edit().putString("last_ok_url", dead).commit();
        SFSdkWrapper.setDelegate(this::toUnity);

        SFSdkWrapper.install("1");

        assertTrue(unityGot("OnSdkInstallSuccess"));
        assertTrue(SFSdkWrapper.isSdkInstalled());
        // The candidate list is updated after the success callback, so the test waits until the
        // back end leads it. After that, the first post must be sdk/init with the configured app
        // id, the base URL must follow the back end, and the dead URL must be gone from the
        // candidates.
        waitFor(() -> DomainManager.getInstance().getCandidates("").get(0).equals(server.url()));
        assertEquals("sdk/init", server.posts.get(0).getString("path"));
        assertEquals("APP_ID_PLACEHOLDER", server.posts.get(0).getString("appId"));
        assertEquals(server.url(), cfg.baseUrl);
        assertFalse(DomainManager.getInstance().getCandidates("").contains(dead));
    }

    @Test
    public void roleReportIsPosted() throws Exception {
        logIn("u1", "t1");
        // The post mirrors these arguments as serverId, roleId, roleName and vipLevel, and it
        // carries the token saved by logIn.
        SFSdkWrapper.logUserInfoUpdate("3", "1001", "Hero", "25", "2", true);
        waitFor(() -> server.posts.size() == 1);
        JSONObject post = server.posts.get(0);
        assertEquals("role/upload", post.getString("path"));
        assertEquals("t1", post.getString("token"));
        assertEquals("3", post.getString("serverId"));
        assertEquals("1001", post.getString("roleId"));
        assertEquals("Hero", post.getString("roleName"));
        assertEquals("2", post.getString("vipLevel"));
    }

    private WebBridge openLoginPage() {
        SFSdkWrapper.install("1");
        SFAccountWrapper.setDelegate(this::toUnity);
        SFAccountWrapper.login();
        // Login opens the web login activity with the page extra "login". Building that activity
        // from the same intent loads the configured login URL into its first WebView.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QNWebLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("login", started.getStringExtra("page"));
        QNWebLoginActivity page = Robolectric.buildActivity(QNWebLoginActivity.class, started).setup().get();
        WebView webView = webViews(page).get(0);
        assertEquals(cfg.getPageUrl("login"), loaded(webView));
        return bridge(webView);
    }

    @Test
    public void loginSavesSessionTellsUnityAndShowsTheBall() throws Exception {
        // The page's success JSON maps uid to fpid and token to session_key. The floating ball's
        // WebView appearing on the game activity marks the end of the login work.
        openLoginPage().onLoginSuccess("{\"uid\":\"u7\",\"token\":\"t7\"}");
        waitFor(() -> !webViews(activity).isEmpty());

        JSONObject session = new JSONObject(unity.get(0).getString("session"));
        assertEquals("OnLoginSuccess", unity.get(0).getString("callback_function_name"));
        assertEquals("u7", session.getString("fpid"));
        assertEquals("t7", session.getString("session_key"));
        assertEquals("t7", SessionStore.getInstance().getToken());

        SessionStore.getInstance().saveCredentials(activity, "acc", "pw-7");  // the password stays in memory only
        // The bridge's SDK context hands the saved password to pages as quickPassword, while the
        // session preferences never contain it.
        assertEquals("pw-7", new JSONObject(bridge(webViews(activity).get(0)).getSdkContext()).getString("quickPassword"));
        assertFalse(activity.getSharedPreferences("qnsdk_session", Context.MODE_PRIVATE).getAll().containsValue("pw-7"));
        assertTrue(webViews(activity).get(0) instanceof FloatingBallManager.QNFloatingWebView);
    }

    @Test
    public void switchAccountGivesLogout() {
        WebBridge bridge = openLoginPage();
        // After switchAccount, the next login success is reported to Unity first as OnLogout, and
        // the new token replaces the old one.
        bridge.switchAccount();
        idle();
        bridge.onLoginSuccess("{\"uid\":\"u8\",\"token\":\"t8\"}");
        idle();
        assertEquals("OnLogout", unity.get(0).optString("callback_function_name"));
        assertEquals("t8", SessionStore.getInstance().getToken());
    }

    @Test
    public void logoutClearsSessionAndTellsUnity() {
        openLoginPage();
        logIn("u1", "t1");
        // Logout sends OnLogout and leaves the stored token null.
        SFAccountWrapper.logout();
        assertTrue(unityGot("OnLogout"));
        assertNull(SessionStore.getInstance().getToken());
    }

    @Test
    public void paymentOpensPayPageAndReportsThePaidOrder() throws Exception {
        logIn("u1", "t1");
        SFPaymentCNWrapper.setDelegate(this::toUnity);
        // The product list is a JSON array of ids, and initialization answers with
        // OnPaymentInitializeSuccess as the first Unity message.
        SFPaymentCNWrapper.startHelper("[\"p1\"]");
        assertTrue(unityGot("OnPaymentInitializeSuccess"));

        String cargo = "{\"orderId\":\"o1\",\"amount\":600,\"productName\":\"Gems\",\"serverId\":3,\"roleId\":1001,"
                + "\"roleName\":\"Hero\",\"extension\":\"x\"}";
        // buy opens the pay page over the game. The cargo's orderId and amount reach that page as
        // cpOrderId and amount inside the payOrder of the SDK context.
        SFPaymentCNWrapper.buy("p1", cargo);
        idle();
        WebView page = webViews(activity).get(0);
        assertEquals(cfg.getPageUrl("pay"), loaded(page));
        JSONObject order = new JSONObject(bridge(page).getSdkContext()).getJSONObject("payOrder");
        assertEquals("o1", order.getString("cpOrderId"));
        assertEquals(600, order.getInt("amount"));

        paid = true;
        // With paid set, the first order query returns payStatus 1. The second Unity message is
        // therefore the purchase success, carrying the product id and the cargo string unchanged.
        bridge(page).startOrderPolling(order.toString());
        waitFor(() -> unityGot("OnPaymentPurchaseSuccess"));
        JSONObject done = unity.get(1);
        assertEquals("p1", done.getString("product_id"));
        assertEquals(cargo, done.getString("through_cargo"));
        assertEquals("pay/queryOrder", server.posts.get(0).getString("path"));
        assertEquals("o1", server.posts.get(0).getString("cpOrderId"));
    }

    @Test
    public void currencyIsConvertedByTheLoginRates() throws Exception {
        logIn("u1", "t1");
        // The rate comes from the login data: 100 USD at 0.14 gives 14.00, written with two
        // decimals.
        JSONObject info = new JSONObject(SFPaymentCNWrapper.getCurrencyInfoCNY("USD", "100"));
        assertEquals("$", info.getString("symbol"));
        assertEquals("0.14", info.getString("rate"));
        assertEquals("100", info.getString("amount"));
        assertEquals("14.00", info.getString("convertedAmount"));

        // An unknown currency with a non-numeric amount gives empty strings for the symbol, the
        // rate and the converted amount.
        JSONObject unknown = new JSONObject(SFPaymentCNWrapper.getCurrencyInfoCNY("EUR", "abc"));
        assertEquals("", unknown.getString("symbol"));
        assertEquals("", unknown.getString("rate"));
        assertEquals("", unknown.getString("convertedAmount"));
    }

    @Test
    public void customerServiceOpensOverTheGame() {
        // The FAQ call opens the customer_service page in a WebView over the game.
        SFHelpshiftWrapper.showFAQs();
        idle();
        assertEquals(cfg.getPageUrl("customer_service"), loaded(webViews(activity).get(0)));
    }

    @Test
    public void floatingBallPassesTouchesOutsideItsRectAndOpensPages() {
        InitFloatingModel.getInstance().initFloating(activity);
        idle();
        FloatingBallManager.QNFloatingWebView ball = (FloatingBallManager.QNFloatingWebView) webViews(activity).get(0);
        assertEquals(cfg.getHomeUrl(), loaded(ball));

        // The hit rect is given in dp. A touch at 10dp,10dp lies inside the 50 by 50 rect and is
        // consumed. One at 60dp,10dp lies outside and is passed on, so dispatchTouchEvent returns
        // false.
        FloatingBallManager.getInstance().setHitRect(0, 0, 50, 50);
        idle();
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10 * density, 10 * density, 0)));
        assertFalse(ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60 * density, 10 * density, 0)));

        // Hiding visually calls the page's local hide function and stops the ball from taking
        // touches, even inside the rect. Showing calls the local show function.
        FloatingBallManager.getInstance().hideVisually();
        idle();
        assertTrue(shadowOf(ball).getLastEvaluatedJavascript().contains("hideFloatingBallLocal"));
        assertFalse(ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10 * density, 10 * density, 0)));
        FloatingBallManager.getInstance().showVisually();
        idle();
        assertTrue(shadowOf(ball).getLastEvaluatedJavascript().contains("showFloatingBallLocal"));
        FloatingBallManager.getInstance().applyLanguage("en");
        idle();
        assertTrue(shadowOf(ball).getLastEvaluatedJavascript().contains("QNI18N.setLang('en')"));

        // Switching to user_center adds a second WebView for that page while the ball stays.
        bridge(ball).switchPage("user_center");
        idle();
        List<WebView> views = webViews(activity);
        assertEquals(2, views.size());
        assertTrue(views.stream().anyMatch(v -> cfg.getPageUrl("user_center").equals(loaded(v))));

        // hide removes the ball's WebView and clears isFloatingOpen, so a later rebindIfShowing
        // puts no ball back.
        FloatingBallManager.getInstance().hide();
        idle();
        assertFalse(webViews(activity).contains(ball));
        assertFalse(FlagControl.isFloatingOpen);
        FloatingBallManager.getInstance().rebindIfShowing(activity);
        idle();
        assertTrue(webViews(activity).stream().noneMatch(v -> v instanceof FloatingBallManager.QNFloatingWebView));
    }
}
