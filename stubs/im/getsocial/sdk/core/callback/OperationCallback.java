/*
 * Stand-in for the core SDK's result callback.
 */
package im.getsocial.sdk.core.callback;

public interface OperationCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
