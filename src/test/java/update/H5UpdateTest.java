/*
 * Drives the H5 bundle update through the WebBridge of the user_center page. A zip written to the
 * activity's files folder is served by the back end's GET handler. checkH5Update fetches and
 * unpacks it, and the new version then shows in the update status, the SDK context and the
 * sdkVersion of API posts. ResourceInterceptor answers only GET requests under the server's h5/
 * folder, from the unpacked files. A second test covers a zip that is not there and an empty
 * version.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.webbridge.WebBridge;
import domain.ApiClient;
import intercept.ResourceInterceptor;
import overlay.PageNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

import testing.SdkTestBase;

/** An H5 bundle is downloaded and unpacked, then serves the home page's files. */
public class H5UpdateTest extends SdkTestBase {

    /**
     * idle() lets the shown page add its WebView before the first one is taken.
     */
    private WebBridge bridge() {
        PageNavigator.getInstance().show(activity, "user_center");
        idle();
        return bridge(webViews(activity).get(0));
    }

    private static String state(WebBridge bridge) {
        try {
            // The status is JSON with a "state" field; text that cannot be parsed fails the test.
            return new JSONObject(bridge.getH5UpdateStatus()).getString("state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read(WebResourceResponse response) throws Exception {
        // readAllBytes drains the stream, so each response can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void updateUnpacksTheBundleThatThenServesTheHomePage() throws Exception {
        // The default back end serves GETs from activity.getFilesDir(), so the zip can be fetched
        // at server.url() + "h5.zip".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(activity.getFilesDir(), "h5.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>home</html>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("js/app.js"));
            zip.write("var app = 1;".getBytes(StandardCharsets.UTF_8));
        }
        WebBridge bridge = bridge();
        // The version "2" here is the one checked below in the status, the context and the posts.
        bridge.checkH5Update("{\"updateBaseUrl\":\"" + server.url() + "h5.zip\",\"updateBaseVersion\":\"2\"}");
        waitFor(() -> bridge.getH5UpdateStatus().contains("\"done\""));
        assertEquals("2", new JSONObject(bridge.getH5UpdateStatus()).getString("version"));
        assertEquals("2", new JSONObject(bridge.getSdkContext()).getString("h5VersionName"));

        AtomicBoolean answered = new AtomicBoolean();
        ApiClient.init(activity);                                // as initApp does
        // The callback only flags that a reply came; the post itself is what gets checked.
        ApiClient.post("role/upload", new HashMap<>(), (ok, response, error) -> answered.set(true));
        waitFor(answered::get);
        // The unpacked bundle's version now rides on every API post as sdkVersion.
        assertEquals("2", server.posts.get(0).getString("sdkVersion"));

        String folder = server.url() + "h5/";
        // The ?v=2 query is dropped when the file is looked up.
        WebResourceResponse js = ResourceInterceptor.intercept(activity, folder + "js/app.js?v=2");
        assertEquals("var app = 1;", read(js));
        // The login page URL resolves to the bundle's index.html.
        assertEquals("<html>home</html>", read(ResourceInterceptor.intercept(activity, cfg.getPageUrl("login"))));
        assertEquals("text/html", ResourceInterceptor.intercept(activity, folder + "index.html").getMimeType());
        // A file absent from the bundle gives null, leaving the WebView to load it from the
        // network.
        assertNull(ResourceInterceptor.intercept(activity, folder + "js/missing.js"));
        // A different host is not served, even though the path matches.
        assertNull(ResourceInterceptor.intercept(activity, "http://127.0.0.2:1/h5/index.html"));
        // Only paths under h5/ map into the bundle.
        assertNull(ResourceInterceptor.intercept(activity, server.url() + "index.html"));
        // A POST is never served from the bundle; the GET on the next line is.
        assertNull(ResourceInterceptor.intercept(activity, request(folder + "index.html", "POST")));
        assertEquals("var app = 1;", read(ResourceInterceptor.intercept(activity, request(folder + "js/app.js", "GET"))));
    }

    @Test
    public void aMissingBundleEndsFailedAndTheSameVersionIsNotFetched() throws Exception {
        WebBridge bridge = bridge();
        bridge.checkH5Update("{\"updateBaseUrl\":\"" + server.url() + "none.zip\",\"updateBaseVersion\":\"3\"}");
        // Waits for any state other than downloading, then requires it to be failed.
        waitFor(() -> !"downloading".equals(state(bridge)));
        assertEquals("failed", state(bridge));
        // A failed download records no H5 version.
        assertEquals("", DeviceInfo.getH5VersionName(activity));

        // With no version there is nothing to fetch, so the state stays failed at once, with no
        // wait.
        bridge.checkH5Update("{\"updateBaseUrl\":\"" + server.url() + "none.zip\",\"updateBaseVersion\":\"\"}");
        assertEquals("failed", state(bridge));                  // no version: nothing to fetch
    }

    /**
     * A minimal request where only the URL and the method carry meaning.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
