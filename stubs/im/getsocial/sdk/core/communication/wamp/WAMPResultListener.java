/*
 * Stand-in for the core SDK's WAMP listener: hears a call's result, an event or a request from
 * the server, on the main thread when asked to.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

public abstract class WAMPResultListener {
    private final boolean onMainThread;

    public WAMPResultListener(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public abstract void onSuccess(JsonObject argumentsKw);

    public abstract void onFailure(String errorMessage);

    void callOnSuccess(final JsonObject argumentsKw) {
        deliver(new Runnable() {
            public void run() {
                onSuccess(argumentsKw);
            }
        });
    }

    void callOnFailure(final String errorMessage) {
        deliver(new Runnable() {
            public void run() {
                onFailure(errorMessage);
            }
        });
    }

    private void deliver(Runnable runnable) {
        if (onMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
