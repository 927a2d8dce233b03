/*
 * Serves WebView requests from the unpacked H5 package that DeviceInfo stores under files/h5. A
 * request is served locally only when it is a GET with the same scheme and authority as homeUrl
 * and a path inside homeUrl's folder, and the matching file exists. Every other case returns null,
 * so the WebView fetches it from the network.
 */
package intercept;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import config.HomeUrlConfig;
import update.DeviceInfo;
import util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;

/**
 * 首页目录下的资源请求优先由已解压的 H5 包提供，包里没有时返回 null 走网络。
 */
public class ResourceInterceptor {

    public static WebResourceResponse intercept(Context context, WebResourceRequest request) {
        // Non-GET requests and a null request go to the network.
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) return null;
        return intercept(context, request.getUrl().toString());
    }

    public static WebResourceResponse intercept(Context context, String url) {
        String home = HomeUrlConfig.getInstance().getHomeUrl();
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(home)) return null;
        Uri uri = Uri.parse(url);
        Uri homeUri = Uri.parse(home);
        String path = uri.getPath();
        String homePath = homeUri.getPath() == null ? "/" : homeUri.getPath();
        // The folder is the home path up to and including its last slash: "/app/index.html" gives
        // "/app/", so "/app/js/a.js" maps to files/h5/js/a.js.
        String folder = homePath.substring(0, homePath.lastIndexOf('/') + 1);
        if (!TextUtils.equals(uri.getScheme(), homeUri.getScheme())
                || !TextUtils.equals(uri.getAuthority(), homeUri.getAuthority())
                || path == null || !path.startsWith(folder)) {
            return null;
        }
        File file = new File(DeviceInfo.getH5Dir(context), path.substring(folder.length()));
        // A missing file or a directory falls back to the network.
        if (!file.isFile()) return null;
        try {
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            // Unknown extensions are sent as application/octet-stream, and UTF-8 is declared for
            // every type; the WebView reads the stream it is given.
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8",
                    new FileInputStream(file));
        } catch (Exception e) {
            AppLog.warn("Intercept", "open " + file + ": " + e.getMessage());
            return null;
        }
    }
}
