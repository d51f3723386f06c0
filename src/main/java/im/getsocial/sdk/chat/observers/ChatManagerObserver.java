package im.getsocial.sdk.chat.observers;

/**
 * Hears ChatManager's notifications. Created with true, it hears them on the main thread.
 */
public abstract class ChatManagerObserver {
    private final boolean onMainThread;

    public ChatManagerObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onNotification(String name, Object... userInfo);

    public void callOnNotification(final String name, final Object... userInfo) {
        ChatGeneralObserver.deliver(onMainThread, new Runnable() {
            @Override
            public void run() {
                onNotification(name, userInfo);
            }
        });
    }
}
