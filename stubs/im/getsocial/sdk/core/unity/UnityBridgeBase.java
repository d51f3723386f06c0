/*
 * Stand-in for the core SDK's base of the bridges a Unity game calls: their calls come from the
 * game's thread and run on the UI thread.
 */
package im.getsocial.sdk.core.unity;

import android.os.Handler;
import android.os.Looper;

public abstract class UnityBridgeBase {
    protected void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
