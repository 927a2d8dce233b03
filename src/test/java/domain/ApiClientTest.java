/*
 * Checks that ApiClient posts are signed, carry SDK version and language fields, send a null
 * parameter as an empty string, and fail without a base URL. It also checks that 307 and 308
 * redirects are followed up to five hops. A shared reference receives each callback's outcome and
 * every post waits until it is set, so callers clear it between posts.
 */
package domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import testing.SdkTestBase;

/** Request signing, the added fields, and redirects followed by hand. */
public class ApiClientTest extends SdkTestBase {

    /**
     * Holds the response JSON on success, or "error " plus the message on failure, as set from the
     * callback.
     */
    private final AtomicReference<String> result = new AtomicReference<>();

    private void post(String baseUrl, Map<String, String> params) {
        ApiClient.postAsync(baseUrl, "role/upload", params, 5000, 5000,
                (success, response, errorMsg) -> result.set(success ? response.toString() : "error " + errorMsg));
        waitFor(() -> result.get() != null);
    }

    @Test
    public void signedPostCarriesVersionAndLanguage() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("appId", "a1");
        // A null value reaches the back end as an empty string.
        params.put("token", null);
        post(server.url(), params);
        assertEquals(200, new JSONObject(result.get()).getInt("code"));   // the back end checked md5Sign
        JSONObject sent = server.posts.get(0);
        assertEquals("a1", sent.getString("appId"));
        assertEquals("", sent.getString("token"));
        assertEquals("1.0.0", sent.getString("sdkVersion"));
        assertEquals("1.0.0", sent.getString("initSdkVersion"));
        assertTrue(sent.has("lang"));

        result.set(null);
        // With a different key the signature no longer matches and the back end answers 401. The
        // finally block restores the key so later posts sign correctly even if this one throws.
        cfg.signKey = "another key";
        try {
            post(server.url(), params);
        } finally {
            cfg.signKey = "SIGN_KEY_PLACEHOLDER";
        }
        assertEquals(401, new JSONObject(result.get()).getInt("code"));

        result.set(null);
        // An empty base URL fails with the configuration message checked below.
        post("", params);
        assertEquals("error Server URL not configured", result.get());
    }

    @Test
    public void redirectsAreFollowedUpToFive() throws Exception {
        HttpServer hops = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hops.createContext("/", exchange -> {
            // The first path segment counts the hops left: /4/ goes to /3/ and so on down to /0/,
            // which sends the client on to the back end's role/upload. Even hops answer 307 and
            // odd hops 308, and both keep the POST method and body.
            int hop = Integer.parseInt(exchange.getRequestURI().getPath().split("/")[1]);
            exchange.getResponseHeaders().add("Location", hop > 0 ? "/" + (hop - 1) + "/" : server.url() + "role/upload");
            exchange.sendResponseHeaders(hop % 2 == 0 ? 307 : 308, -1);
            exchange.close();
        });
        hops.start();
        String base = "http://127.0.0.1:" + hops.getAddress().getPort() + "/";
        try {
            post(base + "4/", new HashMap<>());                 // five hops, the last to the back end
            assertEquals(200, new JSONObject(result.get()).getInt("code"));
            assertEquals("role/upload", server.posts.get(0).getString("path"));

            result.set(null);
            // Starting at /5/ needs six redirects, one over the limit, so the call fails with the
            // redirect error.
            post(base + "5/", new HashMap<>());
            assertTrue(result.get(), result.get().startsWith("error too many redirects"));
        } finally {
            hops.stop(0);
        }
        // Only the five-hop post reached the back end.
        assertFalse(server.posts.size() > 1);
    }
}
