/*
 * Checks how OrderPoller's singleton ends each poll. Bad input or a missing token fails at once
 * without a post, an unpaid order is queried again, and a newer start replaces the older poll.
 * Tests set queryReply to change what the local back end answers. The record callback appends each
 * outcome to results, which the test waits on and then compares whole.
 */
package order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import stubs.BackEnd;
import testing.SdkTestBase;

/** The end states of order polling against the back end. */
public class OrderPollerTest extends SdkTestBase {

    /** What the test's back end answers to pay/queryOrder; null for the stand-in's own answer. */
    private volatile JSONObject queryReply;
    /**
     * Each outcome in arrival order, a success as "paid " plus cpOrderId and a failure as its
     * message; assertions compare the whole list, so count and order both matter.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Override
    protected BackEnd backEnd() throws Exception {
        // startGame calls this after cfg.load, so cfg.signKey and activity are already set here.
        return new BackEnd(activity.getFilesDir(), cfg.signKey) {
            @Override
            protected JSONObject answer(String path, JSONObject request) throws Exception {
                // The path is ignored, so once queryReply is set every post gets it; only posts
                // whose md5Sign checks out reach answer at all.
                return queryReply != null ? queryReply : super.answer(path, request);
            }
        };
    }

    private final OrderPoller.OrderCallback record = new OrderPoller.OrderCallback() {
        @Override
        public void onSuccess(JSONObject paymentData, JSONObject orderData) {
            // The cpOrderId is taken from orderData, so "paid o2" shows which order's poll was
            // reported.
            results.add("paid " + orderData.optString("cpOrderId"));
        }

        @Override
        public void onFailure(String message, JSONObject orderData) {
            results.add(message);
        }
    };

    private static JSONObject order(String cpOrderId) throws Exception {
        return new JSONObject().put("cpOrderId", cpOrderId);
    }

    @Test
    public void badOrdersAndMissingSessionFailAtOnce() throws Exception {
        OrderPoller.getInstance().start(null, record);
        OrderPoller.getInstance().start(new JSONObject(), record);
        // An empty token is what the third start must treat as an expired login.
        logIn("u1", "");
        OrderPoller.getInstance().start(order("o1"), record);
        // All three failures are awaited, since a callback may be delivered through the looper
        // rather than inside start.
        waitFor(() -> results.size() == 3);
        assertEquals(List.of("Invalid order", "Order id missing", "Login expired, please log in again"), results);
        // No failure above may have reached the server.
        assertTrue(server.posts.isEmpty());
    }

    @Test
    public void unpaidOrdersPollOnUntilANewerOrderTakesOver() throws Exception {
        logIn("u1", "t1");
        OrderPoller.getInstance().start(order("o1"), record);
        // The default reply has payStatus 0, so a second post proves the unpaid order was queried
        // again.
        waitFor(() -> server.posts.size() >= 2);            // unpaid: asked again
        assertTrue(results.isEmpty());

        // From here every query, o1's included, reads as paid through paymentCenterStatus 2.
        queryReply = new JSONObject().put("code", 200).put("data", new JSONObject().put("paymentCenterStatus", 2));
        OrderPoller.getInstance().start(order("o2"), record);
        waitFor(() -> !results.isEmpty());
        // o1 gets the same paid reply yet reports nothing, so starting o2 replaced its poll.
        assertEquals(List.of("paid o2"), results);          // o1 never answers
    }

    @Test
    public void failedPaymentsAndLostSessionsEndThePolling() throws Exception {
        logIn("u1", "t1");
        queryReply = new JSONObject().put("code", 200).put("data", new JSONObject().put("payStatus", 2));
        // With both ids given, the post must carry sdkOrderId alone, as the next two lines check.
        OrderPoller.getInstance().start(new JSONObject().put("sdkOrderId", "s1").put("cpOrderId", "o1"), record);
        waitFor(() -> results.size() == 1);
        assertEquals("s1", server.posts.get(0).getString("sdkOrderId"));
        assertTrue(!server.posts.get(0).has("cpOrderId"));

        // A non-200 code ends the poll with the reply's msg as the failure message.
        queryReply = new JSONObject().put("code", 1003).put("msg", "token expired");
        OrderPoller.getInstance().start(order("o2"), record);
        waitFor(() -> results.size() == 2);
        assertEquals(List.of("Payment failed", "token expired"), results);
    }
}
