/*
 * Base for Robolectric tests that start the game's player activity and a local back end. Before
 * each test it sets up the activity, loads HomeUrlConfig, starts the server from backEnd() and
 * points the config's URLs at it; after each test it stops the server. Helpers save a login
 * session, pump the main looper until a condition holds, find WebViews under the activity, and
 * read a WebView's bridge and last URL. toUnity collects JSON messages that unityGot searches.
 */
package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvino.sdk.open.GPUserResult;
import com.unity3d.player.MyMainPlayerActivity;

import app.webbridge.WebBridge;
import config.HomeUrlConfig;
import session.SessionStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BackEnd;

/** The game's side: the launched player activity, the back-end stand-in and what Unity is sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected MyMainPlayerActivity activity;
    protected BackEnd server;
    protected HomeUrlConfig cfg;
    /**
     * Parsed messages added by toUnity; unityGot matches them on callback_function_name.
     */
    protected final List<JSONObject> unity = new CopyOnWriteArrayList<>();

    @Before
    public void startGame() throws Exception {
        // setup() drives the activity through create, start and resume, so its views exist before
        // the tests run.
        activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        cfg = HomeUrlConfig.getInstance();
        cfg.load(activity);
        // backEnd() runs only after cfg.load, so subclass overrides can read cfg.signKey. The URLs
        // can be set only after this, because the port is chosen when the server starts.
        server = backEnd();
        cfg.baseUrl = server.url();
        cfg.homeUrl = server.url() + "h5/index.html";
        cfg.appId = "APP_ID_PLACEHOLDER";
    }

    @After
    public void stopBackEnd() {
        // Stopping with no delay frees the port before the next test starts another server.
        server.stop();
    }

    protected BackEnd backEnd() throws Exception {
        // Same object as cfg, since cfg is HomeUrlConfig.getInstance().
        return new BackEnd(activity.getFilesDir(), HomeUrlConfig.getInstance().signKey);
    }

    protected void toUnity(String json) {
        try {
            unity.add(new JSONObject(json));
        } catch (Exception e) {
            // Malformed JSON fails the test with the raw text as the message.
            throw new AssertionError(json, e);
        }
    }

    protected boolean unityGot(String event) {
        // A message without callback_function_name never matches a non-empty event.
        return unity.stream().anyMatch(j -> event.equals(j.optString("callback_function_name")));
    }

    protected void logIn(String uid, String token) {
        GPUserResult result = new GPUserResult();
        result.setAccountNo(uid);
        result.setToken(token);
        // Each session gets a fixed USD rate and symbol so that price code finds both.
        result.setRateJson("{\"USD\":\"0.14\"}");
        result.setCurrencySymbolsJson("{\"USD\":\"$\"}");
        SessionStore.getInstance().saveUserResult(activity, result);
    }

    /** Runs the main looper, its clock 100 ms a step, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 15 s, apart from the looper's own clock, which idleFor advances
        // much faster.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // This moves the paused main looper's clock forward 100 ms and runs what falls due, so
            // delayed posts such as poll retries fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep lets other threads, such as the HTTP server and network
                // callbacks, move on between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        // Runs only the tasks due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebViews over the activity, the game's own views aside. */
    public static List<WebView> webViews(Activity host) {
        List<WebView> found = new ArrayList<>();
        // Depth-first from the decor view, so the game's views are walked too and only WebViews
        // are kept.
        collect(host.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<WebView> found) {
        // A WebView is also a ViewGroup, so its children are searched as well.
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    public static WebBridge bridge(WebView webView) {
        // Returns whatever the page registered under "QNSDKBridge"; the cast fails if that object
        // is not a WebBridge.
        return (WebBridge) shadowOf(webView).getJavascriptInterface("QNSDKBridge");
    }

    public static String loaded(WebView webView) {
        // The URL most recently passed to the WebView's loadUrl.
        return shadowOf(webView).getLastLoadedUrl();
    }
}
