/*
 * Polls the pay/queryOrder endpoint for one order at a time after payment and hands one final
 * success or failure to the caller's callback. start stores the order and callback, bumps a shared
 * sequence number and schedules the first poll on the main-thread handler. Each poll and each
 * network reply checks that its captured sequence still equals the current one before acting. A
 * reply either ends the task through finishSuccess or finishFailure, which bump the sequence again
 * so every outstanding poll or reply goes stale, or schedules another poll two seconds later.
 * Calling start again replaces the previous order and callback without invoking the old callback.
 */
package order;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import config.HomeUrlConfig;

import domain.ApiClient;

import util.AppLog;
import util.Strings;

import session.SessionStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 支付后查单轮询的调度器
 * 按序号丢弃过期的轮询与回调，每个订单只回调一次结果
 */
public class OrderPoller {

    private static final String TAG = "OrderPolling";

    /** 外部需要接收最终查单结果时实现的回调 */
    public interface OrderCallback {
        /**
         * Receives the query response's data object, or an empty object when the response has
         * none, followed by the order that start was given.
         */
        void onSuccess(JSONObject paymentData, JSONObject orderData);
        /**
         * Receives a display message and the order; when start was called with a null order, a new
         * empty JSONObject is passed instead.
         */
        void onFailure(String message, JSONObject orderData);
    }

    /**
     * Eagerly created singleton, so every caller shares the one pending order and callback.
     */
    private static final OrderPoller instance = new OrderPoller();

    public static OrderPoller getInstance() {
        return instance;
    }

    // 主线程 Handler：所有定时/重试都在这里调度
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 轮询序列号：每次 start 自增；finishSuccess/finishFailure 时自增。
     * 旧请求回调到来时序号不匹配就丢，避免被新订单污染。
     */
    private final AtomicLong pollSequence = new AtomicLong(0);

    /** 当前等待确认的订单及其结果回调 */
    private JSONObject pendingOrder;
    private OrderCallback callback;
    /**
     * Set only in start and never reset by rescheduled polls, so the timeout in pollOrder covers
     * the whole task rather than a single request.
     */
    private long startTimeMillis;

    private OrderPoller() {}

    /**
     * 开始轮询查询指定订单的支付结果。
     *
     * @param orderData 订单信息，需包含 sdkOrderId 或 cpOrderId
     * @param callback  查询确认成功或失败后的回调
     */
    public synchronized void start(final JSONObject orderData, final OrderCallback callback) {
        // Rejected input fails at once and leaves the sequence untouched, so a poll already
        // running for an earlier order carries on.
        if (orderData == null) {
            if (callback != null) {
                // Callback exceptions are swallowed so that start still returns normally.
                try { callback.onFailure(Strings.get("order_info_invalid"), new JSONObject()); } catch (Throwable ignored) {}
            }
            return;
        }
        String sdkOrderId = orderData.optString("sdkOrderId", "");
        String cpOrderId = orderData.optString("cpOrderId", "");
        // At least one id must be non-empty; buildQueryParams relies on this when it falls back to
        // cpOrderId.
        if (TextUtils.isEmpty(sdkOrderId) && TextUtils.isEmpty(cpOrderId)) {
            AppLog.w(TAG, "start: missing sdkOrderId/cpOrderId");
            if (callback != null) {
                try { callback.onFailure(Strings.get("order_id_missing"), orderData); } catch (Throwable ignored) {}
            }
            return;
        }

        // 每次 start 都使用新序号，后续所有轮询/回调都要校验是否仍属于当前订单
        final long sid = pollSequence.incrementAndGet();
        this.pendingOrder = orderData;
        this.callback = callback;
        this.startTimeMillis = System.currentTimeMillis();

        AppLog.i(TAG, "start sid=" + sid + " sdkOrderId=" + sdkOrderId + " cpOrderId=" + cpOrderId);

        // The first query goes out 300 ms later on the main looper rather than inside this call.
        schedulePoll(sid, 300L);
    }

    /** 根据 sid 发起一次查询请求 */
    private void pollOrder(final long sid) {
        final JSONObject order;
        synchronized (OrderPoller.this) {
            // Checked under the same monitor that start and the finish methods use, so the
            // sequence and pendingOrder are read as one consistent pair.
            if (sid != pollSequence.get()) {
                // 任务已被后续 start 或结束收敛
                return;
            }
            // The order is snapshotted so the rest of this poll and its reply work on this task's
            // order even if start later replaces pendingOrder.
            order = pendingOrder;
            if (order == null) {
                return;
            }
        }

        // 超时：pay/queryOrder 查询超过 4 分钟仍未确认时，按失败关闭当前任务
        if (System.currentTimeMillis() - startTimeMillis > 240000L) {
            finishFailure(sid, order, Strings.get("pay_query_timeout"));
            return;
        }

        final Map<String, String> params = buildQueryParams(order);
        // buildQueryParams returns null only when appId or the session token is empty.
        if (params == null) {
            // 缺 appId/token 时无法查询，直接按登录态失效处理
            finishFailure(sid, order, Strings.get("login_invalid"));
            return;
        }

        ApiClient.post("pay/queryOrder", params, new ApiClient.ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject res, String msg) {
                // 旧请求回调到来时序号不匹配就丢，避免被新订单污染
                if (sid != pollSequence.get()) {
                    return;
                }

                // A transport failure or missing body retries with the same sid; nothing caps the
                // retries except the four-minute timeout.
                if (!success || res == null) {
                    schedulePoll(sid, 2000L);
                    return;
                }

                // A missing code reads as 0, which is not 200 and so falls through to the retry
                // below.
                int code = res.optInt("code", 0);
                // 登录态失效/token 非法时，轮询没有意义，直接按失败结束
                if (code == 1003 || code == 1004) {
                    // The server's own msg is preferred; the localized login_invalid text is used
                    // only when msg is absent.
                    String tip = res.optString("msg", Strings.get("login_invalid"));
                    finishFailure(sid, order, tip);
                    return;
                }

                if (code != 200) {
                    schedulePoll(sid, 2000L);
                    return;
                }

                // An empty object fails both status checks, because each missing status defaults
                // to 0, so the poll is retried.
                JSONObject data = res.optJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                }

                // 支付中心状态或 payStatus 任一命中成功状态，即认为支付完成
                if (isPaid(data)) {
                    finishSuccess(sid, order, data);
                    return;
                }
                if (isPaymentFailed(data)) {
                    // 支付失败终态直接收敛，不继续轮询
                    String tip = res.optString("msg", Strings.get("payment_failed"));
                    finishFailure(sid, order, tip);
                    return;
                }

                // 未知状态按处理中继续轮询
                schedulePoll(sid, 2000L);
            }
        });
    }

    /**
     * Scheduled runnables are never cancelled; one that fires after its task has ended stops at
     * the sid check in pollOrder.
     */
    private void schedulePoll(final long sid, long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollOrder(sid);
            }
        }, delayMs);
    }

    /**
     * Only the first finisher for a sid gets through: a late reply that arrives after a timeout
     * has already finished the task finds the sequence advanced and returns without calling back.
     */
    private void finishSuccess(long sid, JSONObject orderData, JSONObject paymentData) {
        // 在锁内取回调快照并清理状态，回调本身在锁外执行
        final OrderCallback cb;
        synchronized (OrderPoller.this) {
            if (sid != pollSequence.get()) {
                return;
            }
            cb = callback;
            pendingOrder = null;
            callback = null;
            // The sequence is advanced rather than reset, so sid values never repeat and every
            // earlier sid stays stale.
            pollSequence.incrementAndGet();
        }
        AppLog.i(TAG, "finishSuccess");
        if (cb != null) {
            // Exceptions thrown by the callback are logged and not rethrown to the caller of the
            // network callback or the handler.
            try { cb.onSuccess(paymentData, orderData); } catch (Throwable e) { AppLog.e(TAG, "onSuccess: " + e.getMessage()); }
        }
    }

    /**
     * Mirrors finishSuccess: it checks the sid and clears state under the lock, then reports the
     * message outside it.
     */
    private void finishFailure(long sid, JSONObject orderData, String message) {
        final OrderCallback cb;
        synchronized (OrderPoller.this) {
            if (sid != pollSequence.get()) {
                return;
            }
            cb = callback;
            pendingOrder = null;
            callback = null;
            pollSequence.incrementAndGet();
        }
        AppLog.i(TAG, "finishFailure reason=" + message);
        if (cb != null) {
            try { cb.onFailure(message, orderData); } catch (Throwable e) { AppLog.e(TAG, "onFailure: " + e.getMessage()); }
        }
    }

    /** queryOrder 只带 sdkOrderId/cpOrderId 其中之一，优先用 sdkOrderId */
    private Map<String, String> buildQueryParams(JSONObject orderData) {
        String appId = HomeUrlConfig.getInstance().appId;
        // A null appId is normalized so that one emptiness check covers both null and empty.
        if (appId == null) appId = "";
        String token = SessionStore.getInstance().getToken();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(token)) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", appId);
        params.put("token", token);
        String sdkOrderId = orderData.optString("sdkOrderId", "");
        String cpOrderId = orderData.optString("cpOrderId", "");
        // Example: sdkOrderId "" and cpOrderId "A1" produce appId, token and cpOrderId=A1; when
        // both ids are set, only sdkOrderId is sent.
        if (!TextUtils.isEmpty(sdkOrderId)) {
            params.put("sdkOrderId", sdkOrderId);
        } else {
            params.put("cpOrderId", cpOrderId);
        }
        return params;
    }

    /** 只收敛明确的支付成功状态，处理中/未知状态一律继续轮询 */
    private static boolean isPaid(JSONObject data) {
        // Missing fields default to 0, which matches neither this check nor isPaymentFailed, so
        // such data keeps polling.
        int payStatus = data.optInt("payStatus", 0);
        int paymentCenterStatus = data.optInt("paymentCenterStatus", 0);
        return payStatus == 1 || paymentCenterStatus == 2;
    }

    /** 失败终态同样直接结束当前任务，避免轮询直到超时 */
    private static boolean isPaymentFailed(JSONObject data) {
        // Example: payStatus 2 with paymentCenterStatus 0 ends the task as failed, provided isPaid
        // did not already match.
        int payStatus = data.optInt("payStatus", 0);
        int paymentCenterStatus = data.optInt("paymentCenterStatus", 0);
        return payStatus == 2 || paymentCenterStatus == 3;
    }

}
