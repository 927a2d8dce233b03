/*
 * Sends signed POST requests to the API and delivers the parsed JSON reply on the main thread.
 * post uses HomeUrlConfig.baseUrl and postAsync takes an explicit base URL; both hand the work to
 * doPost on a cached thread pool. doPost copies the caller's parameters, adds version and language
 * fields, signs them into md5Sign, sends the JSON Base64-encoded as a text body and follows 307
 * and 308 redirects itself. Replies are accepted as plain JSON or as Base64-wrapped JSON. init
 * supplies the context passed to DeviceInfo.getH5VersionName; before it runs that context is null.
 */
package domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import config.HomeUrlConfig;
import update.DeviceInfo;
import util.AppLog;
import util.InjectScriptProvider;
import util.Strings;

import com.cyvino.sdk.BuildConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 网络请求。
 */

public class ApiClient {

    /**
     * success is true whenever the reply body parses into a JSONObject, whatever the HTTP status;
     * response is then set and errorMsg null, and on failure the reverse.
     */
    public interface ApiCallback {
        void onResult(boolean success, JSONObject response, String errorMsg);
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because init writes it on one thread while doPost reads it on pool threads.
     */
    private static volatile Context appContext;

    /**
     * Read reflectively, so a BuildConfig without SDK_VERSION_NAME falls back to VERSION_NAME
     * rather than failing. A blank value or any reflection error yields "".
     */
    private static String nativeSdkVersion() {
        try {
            Object value;
            try {
                value = BuildConfig.class.getField("SDK_VERSION_NAME").get(null);
            } catch (NoSuchFieldException e) {
                value = BuildConfig.class.getField("VERSION_NAME").get(null);
            }
            String version = value == null ? "" : String.valueOf(value).trim();
            if (!TextUtils.isEmpty(version)) {
                return version;
            }
        } catch (Throwable e) {
            AppLog.warn("QNApi", "resolveNativeSdkVersionName fallback: " + e.getMessage());
        }
        return "";
    }

    /**
     * Joins lines without their line breaks; a read error returns "" and discards anything already
     * read. Closing the reader also closes the stream.
     */
    private static String readStream(InputStream stream) {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Used only for debug logging. Text that already looks like JSON is returned trimmed;
     * otherwise a Base64 decoding is tried and kept only when it looks like JSON, else the trimmed
     * original is returned.
     */
    private static String unwrapJson(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (TextUtils.isEmpty(trimmed)) {
            return "";
        }
        if (isJsonLike(trimmed)) {
            return trimmed;
        }
        try {
            String decoded = new String(Base64.decode(trimmed, Base64.DEFAULT), "UTF-8").trim();
            return isJsonLike(decoded) ? decoded : trimmed;
        } catch (Throwable e) {
            return trimmed;
        }
    }

    private static String joinUrl(String baseUrl, String path) {
        if (TextUtils.isEmpty(path)) {
            return baseUrl;
        }
        boolean baseEndsWithSlash = baseUrl.endsWith("/");
        boolean pathStartsWithSlash = path.startsWith("/");
        if (baseEndsWithSlash && pathStartsWithSlash) {
            return baseUrl + path.substring(1);
        }
        if (baseEndsWithSlash || pathStartsWithSlash) {
            return baseUrl + path;
        }
        return baseUrl + "/" + path;
    }

    // Concatenates values in sorted key order, appends the key and hashes with MD5.
    private static String sign(Map<String, String> params, String key) {
        // Keys sort by String natural order, so uppercase letters come before lowercase. Only
        // values enter the hash, with no separators: {b=2, a=1} with key k hashes "12k".
        ArrayList<String> names = new ArrayList<String>();
        if (params != null) {
            names.addAll(params.keySet());
        }
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String value = params.get(name);
            sb.append(value == null ? "" : value);
        }
        // trim applies to the joined values before the key is appended, so leading or trailing
        // whitespace of the whole value string is not signed.
        return md5(sb.toString().trim() + (key == null ? "" : key));
    }

    public static void init(Context ctx) {
        appContext = ctx == null ? null : ctx.getApplicationContext();
    }

    /**
     * Posts to the main thread; an exception from the callback is logged instead of propagating.
     */
    private static void notifyResult(final ApiCallback callback,
                                     final boolean success,
                                     final JSONObject response,
                                     final String errorMsg) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResult(success, response, errorMsg);
                } catch (Throwable e) {
                    AppLog.error("QNApi", "callback: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Logs only when the config's debug flag is set, unwrapping Base64 bodies so the logged text
     * is readable JSON when possible.
     */
    private static void logResponse(String url, int statusCode, String body) {
        if (!HomeUrlConfig.getInstance().debug) {
            return;
        }
        AppLog.info("QNApi",
                "response " + url
                        + " status=" + statusCode
                        + " body=" + unwrapJson(body));
    }

    /**
     * Both timeouts are 15000 ms, and the base URL is read when post is called, not when the
     * request runs.
     */
    public static void post(String path, Map<String, String> params, ApiCallback callback) {
        postAsync(HomeUrlConfig.getInstance().baseUrl, path, params, 15000, 15000, callback);
    }

    /**
     * The installed H5 bundle's version wins; when it is empty, sdkVersion repeats the value sent as
     * initSdkVersion.
     */
    private static String getSdkVersion() {
        String deviceSdk = DeviceInfo.getH5VersionName(appContext);
        return TextUtils.isEmpty(deviceSdk) ? nativeSdkVersion() : deviceSdk;
    }

    /**
     * Runs on a pool thread, and each exit path reports through notifyResult: empty base URL, body
     * building or encoding errors, redirect failures, I/O errors or a final response.
     */
    private static void doPost(String baseUrl, String path, Map<String, String> params,
                               int connectTimeout, int readTimeout, ApiCallback callback) {
        HomeUrlConfig cfg = HomeUrlConfig.getInstance();

        if (TextUtils.isEmpty(baseUrl)) {
            notifyResult(callback, false, null, Strings.get("server_url_not_configured"));
            return;
        }

        // Copying leaves the caller's map untouched and turns null values into "". The three
        // fields added next overwrite any caller entry with the same name.
        Map<String, String> signParams = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                signParams.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        signParams.put("sdkVersion", getSdkVersion());
        signParams.put("initSdkVersion", nativeSdkVersion());
        signParams.put("lang", InjectScriptProvider.getLanguage(null));

        JSONObject body;
        try {
            // The body carries every signed field plus md5Sign; md5Sign itself is not part of the
            // signed set.
            body = new JSONObject();
            for (Map.Entry<String, String> entry : signParams.entrySet()) {
                body.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
            body.put("md5Sign", sign(signParams, cfg.signKey));
        } catch (Exception e) {
            notifyResult(callback, false, null, "build params: " + e.getMessage());
            return;
        }

        String base64Body;
        try {
            // NO_WRAP keeps the encoded body on one line so its byte length matches the fixed
            // streaming length below.
            base64Body = Base64.encodeToString(
                    body.toString().getBytes("UTF-8"),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            notifyResult(callback, false, null, "encode body: " + e.getMessage());
            return;
        }

        String requestUrl = joinUrl(baseUrl, path);
        AppLog.info("QNApi", "post " + requestUrl + " body=" + body.toString());

        HttpURLConnection conn = null;
        try {
            byte[] payload = base64Body.getBytes("UTF-8");
            // Counts redirects taken: the check at 5 permits five hops and fails on the sixth 307
            // or 308.
            int redirects = 0;

            // Redirects are followed by hand so the POST body is resent and https is never downgraded.
            while (true) {
                URL url = new URL(requestUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                // Fixed-length streaming needs the exact byte count, and the same payload is
                // rewritten on each redirect hop.
                conn.setFixedLengthStreamingMode(payload.length);

                DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                output.write(payload);
                output.flush();
                output.close();

                int statusCode = conn.getResponseCode();
                // Only 307 and 308 are followed; other 3xx codes fall through as final responses
                // read from the error stream.
                if (statusCode == 307 || statusCode == 308) {
                    String location = conn.getHeaderField("Location");
                    if (TextUtils.isEmpty(location)) {
                        notifyResult(callback, false, null, "redirect without Location: " + requestUrl);
                        return;
                    }
                    if (redirects >= 5) {
                        notifyResult(callback, false, null, "too many redirects: " + requestUrl);
                        return;
                    }

                    // A relative Location is resolved against the current request URL.
                    URL nextUrl = new URL(url, location);
                    // Moving from https to http is refused, while http to https is allowed.
                    boolean httpsDowngrade =
                            "https".equalsIgnoreCase(url.getProtocol())
                                    && !"https".equalsIgnoreCase(nextUrl.getProtocol());
                    if (httpsDowngrade) {
                        notifyResult(callback, false, null, "refuse https downgrade redirect: " + nextUrl);
                        return;
                    }

                    redirects++;
                    AppLog.info("QNApi", "post redirect [" + redirects + "/5] "
                            + requestUrl + " -> " + nextUrl);
                    requestUrl = nextUrl.toString();
                    // Disconnecting before the next hop and nulling conn keeps the finally block
                    // from disconnecting a finished connection again.
                    conn.disconnect();
                    conn = null;
                    continue;
                }

                // Non-2xx bodies come from the error stream, which may be null and then reads as
                // "".
                InputStream responseStream =
                        statusCode >= 200 && statusCode < 300 ? conn.getInputStream() : conn.getErrorStream();
                String responseBody = readStream(responseStream);
                logResponse(requestUrl, statusCode, responseBody);

                JSONObject response = parseJson(responseBody);
                if (response != null) {
                    notifyResult(callback, true, response, null);
                } else {
                    notifyResult(callback, false, null, "http status=" + statusCode + " invalid response: " + responseBody);
                }
                return;
            }
        } catch (Throwable e) {
            notifyResult(callback, false, null, "http err: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Checks only the first and last characters, so "{x}" passes while being invalid JSON.
     */
    private static boolean isJsonLike(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return (text.startsWith("{") && text.endsWith("}"))
                || (text.startsWith("[") && text.endsWith("]"));
    }

    /**
     * Produces 32 lowercase hex characters, padding bytes below 0x10 so 0x0A becomes "0a". Any
     * failure returns "".
     */
    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                int part = value & 0xFF;
                if (part < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(part));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static void postAsync(final String baseUrl,
                                 final String path,
                                 final Map<String, String> params,
                                 final int connectTimeout,
                                 final int readTimeout,
                                 final ApiCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doPost(baseUrl, path, params, connectTimeout, readTimeout, callback);
            }
        });
    }

    /**
     * Tries plain JSON first, then the Base64-decoded text; empty input, JSON arrays and text that
     * fails both give null.
     */
    private static JSONObject parseJson(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
        }
        try {
            String decoded = new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
            return new JSONObject(decoded);
        } catch (Exception ignored) {
            return null;
        }
    }
}
