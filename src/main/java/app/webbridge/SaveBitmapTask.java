/*
 * Saves a captured WebView bitmap to the gallery on a worker thread, then reports a path or an
 * error message through the bridge's save-snapshot callback, using the callback id of the
 * ScreenshotTask that created it. The bitmap is recycled here, so nothing may use it after this
 * task runs.
 */
package app.webbridge;

import android.app.Activity;
import android.graphics.Bitmap;

// Bitmap 保存
class SaveBitmapTask implements Runnable {
    private final ScreenshotTask screenshotTask;
    private final Activity activity;
    private final Bitmap bitmap;

    SaveBitmapTask(ScreenshotTask screenshotTask, Activity activity, Bitmap bitmap) {
        this.screenshotTask = screenshotTask;
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        String path = null;
        String errMsg = null;
        try {
            String filename = "qnsdk_guest_" + System.currentTimeMillis() + ".png";
            path = screenshotTask.bridge.saveBitmapToGallery(activity, bitmap, filename);
        } catch (Throwable t) {
            errMsg = "save err: " + t.getMessage();
        } finally {
            // Recycling runs in finally, so the pixel memory is freed even when the save throws.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // A null path with no caught error means saveBitmapToGallery returned null without
        // throwing, which is reported as "save failed".
        if (path != null) {
            screenshotTask.bridge.evalSaveSnapshotCallback(screenshotTask.callbackId, true, path);
        } else {
            screenshotTask.bridge.evalSaveSnapshotCallback(screenshotTask.callbackId, false,
                    errMsg == null ? "save failed" : errMsg);
        }
    }
}
