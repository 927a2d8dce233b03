/*
 * Draws the WebView into a new bitmap on the main thread, because WebBridge.saveSnapshot posts
 * this task to its main handler. It then hands the bitmap to SaveBitmapTask on the shared
 * executor, so the gallery write runs off the UI thread. Each early exit reports failure through
 * evalSaveSnapshotCallback instead.
 */
package app.webbridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

// WebView 截图
class ScreenshotTask implements Runnable {
    /**
     * Package-visible because SaveBitmapTask reads bridge and callbackId to save the image and
     * report the result.
     */
    final WebBridge bridge;
    final String callbackId;

    ScreenshotTask(WebBridge bridge, String callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        WebView wv = bridge.webViewRef.get();
        Activity act = bridge.activityRef.get();
        if (wv == null || act == null) {
            bridge.evalSaveSnapshotCallback(callbackId, false, "no webview");
            return;
        }
        int w;
        int h;
        Bitmap bmp;
        Canvas canvas;
        try {
            w = wv.getWidth();
            h = wv.getHeight();
            // A WebView that has not been laid out yet has 0x0 size, and createBitmap would throw
            // for it.
            if (w <= 0 || h <= 0) {
                bridge.evalSaveSnapshotCallback(callbackId, false, "zero size");
                return;
            }
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
            canvas.drawColor(0xFF303030);
            wv.draw(canvas);
        } catch (Throwable t) {
            bridge.evalSaveSnapshotCallback(callbackId, false, "capture err: " + t.getMessage());
            return;
        }
        // Reached only after a successful draw; from here SaveBitmapTask owns the bitmap and
        // recycles it.
        WebBridge.executor.execute(new SaveBitmapTask(this, act, bmp));
    }
}
