/*
 * Stand-in for androidx.core's ContextCompat, which the registries here don't serve: the one
 * member that the project calls, handed on to the framework.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
