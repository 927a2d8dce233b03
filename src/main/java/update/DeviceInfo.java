/*
 * Updates the offline H5 package: checkUpdate compares a version with the one saved in preferences
 * and, if it differs, queues a download that unzips into files/h5. Progress lives in three
 * volatile static fields that getUpdateStatus reports as JSON. The saved version changes only
 * after an unzip succeeds, so a failed update keeps the old version and a later checkUpdate with
 * the same version tries again.
 */
package update;

import android.content.Context;
import android.text.TextUtils;

import util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * H5 离线包更新：下载 zip 解压到 files/h5，并记录其版本。
 */
public class DeviceInfo {

    private static final String TAG = "H5Update";
    private static final String PREFS = "qnsdk_h5";
    private static final String KEY_VERSION = "h5_version";

    /**
     * One worker thread, so queued updates run one after another and never unzip into the same
     * folder at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** idle / downloading / done / failed */
    private static volatile String state = "idle";
    /**
     * Version and error message of the latest update started or finished.
     */
    private static volatile String version = "";
    private static volatile String error = "";

    /** 解压后的 H5 包目录 */
    public static File getH5Dir(Context context) {
        return new File(context.getFilesDir(), "h5");
    }

    public static String getH5VersionName(Context context) {
        if (context == null) return "";
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_VERSION, "");
    }

    /** 版本非空且与已安装的不同时，在后台下载并解压 */
    public static synchronized void checkUpdate(Context context, final String updateBaseUrl,
                                                final String updateBaseVersion) {
        // Example: with "1.2" saved, passing "1.2" or an empty version does nothing, while "1.3"
        // queues a download.
        if (context == null || TextUtils.isEmpty(updateBaseVersion)
                || updateBaseVersion.equals(getH5VersionName(context))) {
            return;
        }
        // The application context keeps the queued task from holding on to an activity.
        final Context app = context.getApplicationContext();
        // Status is set on the calling thread before the task runs, so getUpdateStatus reports
        // "downloading" at once.
        state = "downloading";
        version = updateBaseVersion;
        error = "";
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    unzip(updateBaseUrl, getH5Dir(app));
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString(KEY_VERSION, updateBaseVersion).commit();
                    state = "done";
                } catch (Exception e) {
                    AppLog.warn(TAG, "update failed: " + e.getMessage());
                    // String.valueOf turns a null exception message into the text "null" rather
                    // than a null field.
                    error = String.valueOf(e.getMessage());
                    state = "failed";
                }
            }
        });
    }

    private static void unzip(String zipUrl, File dir) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(zipUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException("http status=" + conn.getResponseCode());
            }
            // The trailing separator keeps a sibling folder such as "h5x" from passing the prefix
            // check below.
            String root = dir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            int files = 0;
            try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File out = new File(dir, entry.getName());
                    // An entry whose canonical path leaves the target folder, such as "../x",
                    // aborts the whole update; entries extracted before it stay on disk.
                    if (!out.getCanonicalPath().startsWith(root)) throw new IOException("bad entry " + entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent folders are created because archives may leave out directory entries.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int n;
                        while ((n = zip.read(buffer)) > 0) fos.write(buffer, 0, n);
                    }
                    files++;
                }
            }
            // An archive with no file entries counts as a failure, so its version is not recorded.
            if (files == 0) throw new IOException("empty zip");
        } finally {
            // The connection is released on success and on every thrown error.
            conn.disconnect();
        }
    }

    public static String getUpdateStatus() {
        JSONObject status = new JSONObject();
        try {
            status.put("state", state);
            status.put("version", version);
            status.put("error", error);
        } catch (Exception ignored) {
        }
        return status.toString();
    }
}
