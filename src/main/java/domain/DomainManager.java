/*
 * Keeps an ordered list of base URLs to try for the API, drawn from the last URL that worked, a
 * persisted backup list and domains decoded from a page downloaded from the s3 URL. init loads the
 * saved state from the qnsdk_domain preferences and pushes any last good URL into
 * HomeUrlConfig.baseUrl. fetchS3Domains downloads and decodes that page on a pooled thread and
 * caches the domains, and onInitSuccess merges the server's bakUrl list with them, records the URL
 * that worked and persists all three values. getCandidates then yields the de-duplicated try
 * order. Mutable fields are guarded by the instance monitor, and callbacks run on the main thread.
 */
package domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import config.HomeUrlConfig;
import util.AppLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 域名管理。
 */

public class DomainManager {

    /**
     * Receives the decoded domains on the main thread; the list is empty, never null, when there
     * is no s3 URL or the download or decoding fails.
     */
    public interface DomainCallback {
        void onResult(List<String> domains);
    }

    /**
     * volatile is required by the double-checked locking in getInstance so other threads never see
     * a partly constructed instance.
     */
    private static volatile DomainManager instance;

    /**
     * Key bytes are cycled over the decoded payload, so a payload longer than the key reuses it
     * from its first byte.
     */
    private static final byte[] xorKey =
            "REPLACE_WITH_DOMAIN_XOR_KEY".getBytes(Charset.forName("UTF-8"));
    /**
     * Only the first match in the page is used, and the group admits Base64 characters only.
     */
    private static final Pattern domainPattern =
            Pattern.compile("var d=\"([A-Za-z0-9+/=]+)\"");
    private static final ExecutorService executor =
            Executors.newCachedThreadPool();
    private static final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Application context set by init; while it is null, onInitSuccess keeps its state in memory
     * and persists nothing.
     */
    private Context context;
    /**
     * Try order after lastOkUrl and the native URL; onInitSuccess drops duplicates when rebuilding
     * it, init reloads it as saved.
     */
    private final List<String> backupUrls = new ArrayList<>();
    /**
     * Falls back to HomeUrlConfig.defaultS3Url whenever the saved or server value is empty.
     */
    private String s3Url = "";
    private String lastOkUrl = "";
    /**
     * Replaced wholesale by each fetch and only folded into backupUrls by the next onInitSuccess,
     * so a fetch finishing after that call takes effect on the following success.
     */
    private final List<String> s3Domains = new ArrayList<>();

    private DomainManager() {
    }

    public static DomainManager getInstance() {
        if (instance == null) {
            synchronized (DomainManager.class) {
                if (instance == null) {
                    instance = new DomainManager();
                }
            }
        }
        return instance;
    }

    /**
     * Posting keeps the callback on the main thread even when called from a pool thread, and a
     * throwing callback is logged rather than escaping into the main looper.
     */
    private static void notifyCallback(final DomainCallback callback,
                                       final List<String> domains) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResult(domains);
                } catch (Throwable e) {
                    AppLog.error("QNDomain", "s3 callback err: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Finds the embedded literal, Base64-decodes it, XORs each byte with the cycled key, parses
     * the result as JSON, requires "v" to be 1 and collects the non-empty strings of "domains".
     * For example a decoded payload {"v":1,"domains":["a.com",""]} yields [a.com]; any failure is
     * logged and gives an empty list.
     */
    static List<String> decodeDomains(String html) {
        List<String> result = new ArrayList<String>();
        if (TextUtils.isEmpty(html)) {
            return result;
        }
        try {
            Matcher m = domainPattern.matcher(html);
            if (!m.find()) {
                AppLog.warn("QNDomain", "decode: data pattern not found");
                return result;
            }

            // The page embeds a Base64 payload that is XOR'd with the key.
            String b64 = m.group(1);
            // Malformed Base64 throws and lands in the catch below, giving an empty list.
            byte[] raw = Base64.decode(b64, Base64.DEFAULT);
            byte[] dec = new byte[raw.length];

            // With a 4-byte key, raw[4] is XORed with key byte 0, raw[5] with key byte 1, and so
            // on.
            for (int i = 0; i < raw.length; i++) {
                dec[i] = (byte) (raw[i] ^ xorKey[i % xorKey.length]);
            }

            JSONObject payload = new JSONObject(new String(dec, "UTF-8"));
            // A missing "v" reads as 0 and is rejected the same way as any other version.
            int version = payload.optInt("v", 0);
            if (version != 1) {
                AppLog.warn("QNDomain", "decode: unsupported protocol version=" + version);
                return result;
            }

            JSONArray arr = payload.optJSONArray("domains");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String val = arr.optString(i, "");
                    if (!TextUtils.isEmpty(val)) {
                        result.add(val);
                    }
                }
            }
        } catch (Throwable e) {
            AppLog.warn("QNDomain", "decodeBackupPage err: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the body as one string with line breaks dropped, or "" when the request throws or no
     * stream is available. Responses of 400 and above are read from the error stream and returned
     * too.
     */
    private static String downloadHtml(String urlStr) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);

            int statusCode = conn.getResponseCode();
            InputStream stream =
                    statusCode >= 200 && statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (stream == null) {
                return "";
            }

            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Throwable e) {
            AppLog.warn("QNDomain", "downloadHtml err: " + e.getMessage());
            return "";
        } finally {
            // Closing the reader and disconnecting happen on every path, including after an
            // exception.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Every call clears both lists and reloads them from preferences, so a second call discards
     * domains fetched since. A null context is ignored and leaves the earlier state as it was.
     */
    public synchronized void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        context = ctx.getApplicationContext();
        SharedPreferences sp =
                context.getSharedPreferences("qnsdk_domain", Context.MODE_PRIVATE);

        String savedS3 = sp.getString("s3_url", "");
        // A saved s3 URL takes priority over the configured default.
        s3Url = TextUtils.isEmpty(savedS3) ? HomeUrlConfig.getInstance().defaultS3Url : savedS3;
        lastOkUrl = sp.getString("last_ok_url", "");
        backupUrls.clear();
        s3Domains.clear();

        String savedBak = sp.getString("bak_urls", "");
        if (!TextUtils.isEmpty(savedBak)) {
            try {
                // A malformed saved value throws before any entry is added, leaving backupUrls
                // empty.
                JSONArray arr = new JSONArray(savedBak);
                for (int i = 0; i < arr.length(); i++) {
                    String val = arr.optString(i, "");
                    if (!TextUtils.isEmpty(val)) {
                        backupUrls.add(val);
                    }
                }
            } catch (Throwable e) {
                AppLog.warn("QNDomain", "init parse bakUrls fail: " + e.getMessage());
            }
        }

        // Writing the last good URL into the shared config lets requests made through
        // HomeUrlConfig.baseUrl use it right away.
        if (!TextUtils.isEmpty(lastOkUrl)) {
            HomeUrlConfig.getInstance().baseUrl = lastOkUrl;
        }
        AppLog.info("QNDomain",
                "init loaded lastOk=" + (TextUtils.isEmpty(lastOkUrl) ? "<none>" : lastOkUrl)
                        + " bak=" + backupUrls.size()
                        + " s3=" + (TextUtils.isEmpty(s3Url) ? "<none>" : s3Url));
    }

    public void fetchS3Domains(final DomainCallback callback) {
        final String url;
        // The URL is read under the lock and the download then runs unlocked, so a slow request
        // never blocks the other synchronized methods.
        synchronized (this) {
            url = s3Url;
        }
        if (TextUtils.isEmpty(url)) {
            notifyCallback(callback, new ArrayList<String>());
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> domains = new ArrayList<String>();
                String html = downloadHtml(url);
                if (!TextUtils.isEmpty(html)) {
                    domains = decodeDomains(html);
                }
                // A failed download stores an empty list, clearing domains from any earlier
                // successful fetch.
                synchronized (DomainManager.this) {
                    s3Domains.clear();
                    s3Domains.addAll(domains);
                }
                AppLog.info("QNDomain", "s3 fetch url=" + url + " count=" + domains.size());
                notifyCallback(callback, domains);
            }
        });
    }

    /**
     * Rebuilds backupUrls from the server's bakUrl entries first and then the cached s3 domains,
     * dropping empties and duplicates: bakUrl [a, b] with s3Domains [b, c] gives [a, b, c]. An
     * empty usedBaseUrl leaves lastOkUrl and baseUrl unchanged.
     */
    public synchronized void onInitSuccess(JSONObject dataJson, String usedBaseUrl) {
        if (dataJson == null) {
            return;
        }

        backupUrls.clear();
        JSONArray arr = dataJson.optJSONArray("bakUrl");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String val = arr.optString(i, "");
                if (!TextUtils.isEmpty(val) && !backupUrls.contains(val)) {
                    backupUrls.add(val);
                }
            }
        }

        for (String domain : s3Domains) {
            if (!TextUtils.isEmpty(domain) && !backupUrls.contains(domain)) {
                backupUrls.add(domain);
            }
        }

        String respS3 = dataJson.optString("s3Url", "");
        s3Url = TextUtils.isEmpty(respS3) ? HomeUrlConfig.getInstance().defaultS3Url : respS3;
        if (!TextUtils.isEmpty(usedBaseUrl)) {
            lastOkUrl = usedBaseUrl;
            HomeUrlConfig.getInstance().baseUrl = usedBaseUrl;
        }

        if (context != null) {
            JSONArray persistArr = new JSONArray();
            for (String url : backupUrls) {
                persistArr.put(url);
            }
            SharedPreferences sp =
                    context.getSharedPreferences("qnsdk_domain", Context.MODE_PRIVATE);
            // apply writes asynchronously, so the in-memory fields are updated before the stored
            // values.
            sp.edit()
                    .putString("bak_urls", persistArr.toString())
                    .putString("s3_url", s3Url == null ? "" : s3Url)
                    .putString("last_ok_url", lastOkUrl == null ? "" : lastOkUrl)
                    .apply();
        }
        AppLog.info("QNDomain",
                "onInitSuccess active=" + usedBaseUrl
                        + " bak=" + backupUrls.size()
                        + " s3=" + (TextUtils.isEmpty(s3Url) ? "<none>" : s3Url));
    }

    public synchronized String getS3Url() {
        return s3Url == null ? "" : s3Url;
    }

    /**
     * Builds a new list each call in the order last good URL, nativeUrl, then backups, skipping
     * empties and repeats. For lastOkUrl x, nativeUrl x and backups [y, x] the result is [x, y].
     */
    public synchronized List<String> getCandidates(String nativeUrl) {
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(lastOkUrl)) {
            list.add(lastOkUrl);
        }
        if (!TextUtils.isEmpty(nativeUrl) && !list.contains(nativeUrl)) {
            list.add(nativeUrl);
        }
        for (String url : backupUrls) {
            if (!TextUtils.isEmpty(url) && !list.contains(url)) {
                list.add(url);
            }
        }
        return list;
    }
}
