/*
 * Static table of prompt texts, each key holding a Chinese and an English version. get picks
 * Chinese when the SDK language starts with "zh" and English for any other language, and it
 * returns the key itself for an unknown key.
 */
package util;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 提示文案，按当前 SDK 语言取中文或英文；未知 key 原样返回。
 */
public class Strings {

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<String, String[]> texts = new HashMap<String, String[]>();

    static {
        put("cannot_open_link", "无法打开链接", "Cannot open the link");
        put("login_invalid", "登录已失效，请重新登录", "Login expired, please log in again");
        put("order_id_missing", "订单号缺失", "Order id missing");
        put("order_info_invalid", "订单信息无效", "Invalid order");
        put("pay_query_timeout", "支付结果查询超时", "Payment query timed out");
        put("payment_failed", "支付失败", "Payment failed");
        put("server_url_not_configured", "未配置服务器地址", "Server URL not configured");
        put("welcome", "欢迎回来，%s", "Welcome back, %s");
    }

    private static void put(String key, String zh, String en) {
        texts.put(key, new String[]{zh, en});
    }

    public static String get(String key) {
        String[] text = texts.get(key);
        if (text == null) return key;
        String lang = InjectScriptProvider.getLanguage(null);
        // Example: "zh" or "zh-CN" gives the Chinese text, while "en" or "fr" gives English; the
        // "welcome" text keeps %s for the caller's String.format.
        return lang != null && lang.startsWith("zh") ? text[0] : text[1];
    }
}
