package im.getsocial.sdk.chat.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * Hears how a chat call ended. Created with true, it hears it on the main thread.
 */
public abstract class ChatGeneralObserver {
    private final boolean onMainThread;

    public ChatGeneralObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onSuccess(Object... results);

    protected abstract void onFailure(String errorMessage);

    public void callOnSuccess(final Object... results) {
        deliver(onMainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(results);
            }
        });
    }

    public void callOnFailure(final String errorMessage) {
        deliver(onMainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(errorMessage);
            }
        });
    }

    /** Runs the runnable now, or posts it to the main thread when it must run there and this isn't it. */
    static void deliver(boolean onMainThread, Runnable runnable) {
        if (onMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
