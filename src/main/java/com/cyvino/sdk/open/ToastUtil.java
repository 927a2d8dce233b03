/*
 * Shows short toasts through one shared Toast kept in static state, so a new message replaces the
 * text of the current toast instead of queueing another. show and the resource-id overload both
 * route to the private String overload. showToastInThread instead posts a fresh toast to the
 * activity's UI thread for callers off the main thread.
 */
package com.cyvino.sdk.open;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast;

    private static String oldMsg;

    private static long oldTime;

    private static long currentTime;

    public static void show(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showToast(Context context, int textId) {
        if (context != null) {
            // A null context is ignored; the resource id is resolved to text before display.
            showToast(context, context.getString(textId));
        }
    }

    private static void showToast(Context context, String text) {
        if (context != null && text != null) {
            if (toast == null) {
                // The application context is used so the static toast keeps no reference to an
                // activity.
                toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
                oldTime = System.currentTimeMillis();
            } else {
                currentTime = System.currentTimeMillis();
                // Repeated text is shown again only if the clock has moved past the stored time;
                // different text is swapped into the existing toast.
                if (text.equals(oldMsg)) {
                    if (currentTime - oldTime > 0) {
                        toast.show();
                    }
                } else {
                    oldMsg = text;
                    toast.setText(text);
                    toast.show();
                }
            }
            oldTime = currentTime;
        }
    }


    /**
     * 在子线程中使用，上面没有通过上下文判断可以不调用直接用此方法
     */
    public static void showToastInThread(final Activity context, final String msg) {
        if (context == null) return;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
