/*
 * Robolectric tests that drive WebBridge's methods on pages opened through PageNavigator's
 * overlay. Each test opens a page, calls bridge methods directly, runs pending main-thread work
 * with idle, then checks what the page loaded, toasts, started intents, session state or the codes
 * given to pay and login callbacks. Work that finishes off the main thread, such as the HTTP call
 * and the snapshot, is awaited with waitFor instead.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.cyvino.sdk.open.PayCallback;
import com.cyvino.sdk.open.QNApiFactory;
import com.cyvino.sdk.open.OrderInfo;
import com.cyvino.sdk.open.GPUserResult;
import com.cyvino.sdk.ui.QNWebLoginActivity;

import overlay.PageNavigator;
import session.SessionStore;
import util.InjectScriptProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testing.SdkTestBase;

/** The page services of the bridge, with PageNavigator's overlay as the page's host. */
public class WebBridgeTest extends SdkTestBase {

    /**
     * idle runs the show so the WebView exists before the first WebView under the activity is
     * returned.
     */
    private WebView open(String page) {
        PageNavigator.getInstance().show(activity, page);
        idle();
        return webViews(activity).get(0);
    }

    @Test
    public void pageServicesAnswerTheSdkPage() throws Exception {
        logIn("u1", "t1");
        WebView page = open("user_center");
        WebBridge bridge = bridge(page);

        JSONObject ctx = new JSONObject(bridge.getSdkContext());
        // A trusted page gets the server address, app id and the logged-in user's uid and token.
        assertEquals(server.url(), ctx.getString("serverBaseUrl"));
        assertEquals("APP_ID_PLACEHOLDER", ctx.getString("appId"));
        assertEquals("u1", ctx.getString("uid"));
        assertEquals("t1", ctx.getString("token"));

        bridge.switchPage("pay");
        idle();
        // switchPage loads the named page's hash route in the same WebView.
        assertEquals(cfg.getPageUrl("pay"), loaded(page));

        bridge.toast("hi");
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        // A link without a scheme is opened as https through an ACTION_VIEW intent.
        bridge.openExternalUrl("example.org/help");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());

        bridge.setLanguage("en");
        idle();
        assertEquals("en", InjectScriptProvider.getLanguage(activity));
        // Resets the language, which is static and shared across tests, so later tests follow the
        // system locale again.
        bridge.setLanguage("");
        idle();

        assertTrue(bridge.hasSavePermission());
        bridge.requestSavePermission("perm1");
        idle();
        // The permission answer is sent by loading a JavaScript call into the page, carrying the
        // request id.
        assertTrue(loaded(page).contains("__QNSDK_onSavePerm(\"perm1\",true)"));

        bridge.httpPost(server.url() + "role/upload", "e30=", null, "http1");
        // The HTTP answer arrives asynchronously as a call with the request id and status 200; the
        // server's body reports a bad md5Sign.
        waitFor(() -> loaded(page).contains("__QNSDK_onHttp(\"http1\",200,"));
        assertTrue(loaded(page).contains("bad md5Sign"));

        // a WebView under Robolectric has no size, so the snapshot stops there; the saving is tried on its own
        bridge.saveSnapshot("shot1");
        waitFor(() -> loaded(page).contains("__QNSDK_onSave(\"shot1\",false,\"zero size\")"));
        // Saving a bitmap returns the MediaStore content URI of the new image.
        String saved = bridge.saveBitmapToGallery(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "s.png");
        assertTrue(saved, saved.startsWith("content://media/external/images/media/"));

        bridge.goBack();
        idle();
        // goBack on the only page closes the overlay and leaves no WebView.
        assertTrue(webViews(activity).isEmpty());

        bridge(open("user_center")).closeApp();
        idle();
        // closeApp finishes the host activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void untrustedAndPromotionPagesAreHeldBack() throws Exception {
        logIn("u1", "t1");
        WebView page = open("user_center");
        WebBridge bridge = bridge(page);

        bridge.setCurrentPage("https://other.example/x");
        // A current page outside homeUrl gets an empty context.
        assertEquals("{}", bridge.getSdkContext());
        bridge.setCurrentPage(cfg.getPageUrl("user_center"));

        bridge.openPromotionUrl("http://promo.example/a");      // https only
        idle();
        // The plain-http promotion link is ignored, so the user center stays loaded.
        assertEquals(cfg.getPageUrl("user_center"), loaded(page));
        bridge.openPromotionUrl("https://promo.example/a?x=1");
        idle();
        assertEquals("https://promo.example/a?x=1", loaded(page));

        bridge.setCurrentPage("https://promo.example/b");
        JSONObject ctx = new JSONObject(bridge.getSdkContext());
        assertEquals("t1", ctx.getString("token"));
        // On a promotion page the context keeps the token but leaves out uid.
        assertFalse(ctx.has("uid"));
        bridge.onLoginSuccess("{\"uid\":\"x\",\"token\":\"forged\"}");  // account calls stay with the SDK's pages
        bridge.logout();
        idle();
        // Login and logout calls made from the promotion page leave the session token unchanged.
        assertEquals("t1", SessionStore.getInstance().getToken());

        logIn("u2", "t2");                                      // the session changed
        // After the session changes the old page gets an empty context, and once idle runs it is
        // reloaded with the user center.
        assertEquals("{}", bridge.getSdkContext());
        idle();
        assertEquals(cfg.getPageUrl("user_center"), loaded(page));
    }

    @Test
    public void payPageResultsAndClosingGiveTheirCodes() {
        // A thread-safe list, since callbacks may come from threads other than the test thread.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        PayCallback record = codes::add;
        QNApiFactory.getQNApi().pay(activity, new OrderInfo(), record);
        idle();
        WebBridge bridge = bridge(webViews(activity).get(0));

        bridge.onPayResult("6");
        idle();
        QNApiFactory.getQNApi().pay(activity, new OrderInfo(), record);
        idle();
        bridge.onPayResult("99");
        idle();
        QNApiFactory.getQNApi().pay(activity, new OrderInfo(), record);
        idle();
        bridge.closeWeb();
        idle();
        // Result "6" is reported as 6, the unknown "99" as 7, and closing the page as 5, one code
        // for each pay call.
        assertEquals(List.of(6, 7, 5), codes);
        assertTrue(webViews(activity).isEmpty());

        logIn("u1", "t1");                                      // closing while the order is polled
        QNApiFactory.getQNApi().pay(activity, new OrderInfo(), record);
        idle();
        bridge = bridge(webViews(activity).get(0));
        bridge.startOrderPolling("{\"cpOrderId\":\"o1\"}");
        idle();
        bridge.closeWeb();
        idle();
        assertTrue(QNApiFactory.getQNApi().isNativeOrderPollingActive());
        // Closing the page while the order is being polled adds no code and leaves polling active.
        assertEquals(List.of(6, 7, 5), codes);
    }

    @Test
    public void failedLoginsAndClosedLoginPagesGiveMinusOne() {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        QNApiFactory.getQNApi().login(activity, r -> codes.add(r.getCode()));
        WebBridge bridge = bridge(open("login"));

        bridge.onLoginFail("wrong password");
        idle();
        bridge.onLoginSuccess("{\"uid\":\"\",\"token\":\"t\"}");   // no uid
        idle();
        bridge.onCancel();
        idle();
        // A failure, a success without a uid and a cancel each report -1.
        assertEquals(List.of(-1, -1, -1), codes);

        open("login");
        // Closing an open login page reports -1 once.
        PageNavigator.getInstance().closeWebView();              // closed once, told once
        idle();
        open("user_center");
        // Closing a page that is not a login page reports nothing.
        PageNavigator.getInstance().closeWebView();              // not a login page
        idle();
        assertEquals(List.of(-1, -1, -1, -1), codes);

        QNApiFactory.getQNApi().login(activity, r -> codes.add(r.getCode()));
        Intent login = shadowOf(activity).getNextStartedActivity();
        ActivityController<QNWebLoginActivity> page = Robolectric.buildActivity(QNWebLoginActivity.class, login).setup();
        page.get().onBackPressed();
        page.destroy();
        assertEquals(List.of(-1, -1, -1, -1, -1), codes);
        // Back press and destroy on the login activity together give one result,
        // userResultLoginFail, which is -1.
        assertEquals(GPUserResult.userResultLoginFail, (int) codes.get(4));
    }
}
