/*
 * Stand-in for an outside SDK's start hook that the app calls when its main screen opens. The
 * SDK itself is not available here, so starting it only logs.
 */
package mobile.app.topitup;

import android.content.Context;
import android.util.Log;

public class mmsdk1373235031 {

    private static final String TAG = "mmsdk1373235031";

    private mmsdk1373235031() {
    }

    public static void start(Context context) {
        Log.i(TAG, "Outside SDK start hook called for " + context.getPackageName() + " (stand-in, does nothing)");
    }
}
