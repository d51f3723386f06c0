/*
 * Stand-in for the core SDK's push-notification action: built from the push's data, then
 * performed.
 */
package im.getsocial.sdk.core.gcm;

public abstract class NotificationAction {
    protected final String localUserId;

    public NotificationAction(String localUserId, String... data) {
        this.localUserId = localUserId;
        readArgs(data);
    }

    protected abstract void readArgs(String... args);

    public abstract void perform();
}
