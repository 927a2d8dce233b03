/*
 * Stand-in for androidx.core's ActivityCompat, which the registries here don't serve: the one
 * member that the project calls, handed on to the framework.
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
