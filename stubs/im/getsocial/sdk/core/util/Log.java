/*
 * Stand-in for the core SDK's logger: writes to Android's log under the given tag, or "SDK".
 */
package im.getsocial.sdk.core.util;

public final class Log {
    private static final String TAG = "SDK";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void v(String message) {
        v(TAG, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, String.valueOf(message));
    }
}
