/*
 * Stand-in for the core SDK's operation observer: hears how an operation ended, on the main thread
 * when asked to.
 */
package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.operation.OperationBase;

public abstract class OperationObserver {
    private final boolean onMainThread;

    public OperationObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);

    public void callOnSuccess(final OperationBase operation) {
        deliver(new Runnable() {
            public void run() {
                onSuccess(operation);
            }
        });
    }

    public void callOnFailure(final OperationBase operation) {
        deliver(new Runnable() {
            public void run() {
                onFailure(operation);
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
