// Stand-in for androidx.core's ActivityCompat, not the library: androidx.core is served only as an AAR, not as a usable jar.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    protected ActivityCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), as the context answers. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
