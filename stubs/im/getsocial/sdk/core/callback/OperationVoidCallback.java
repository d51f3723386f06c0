/*
 * Stand-in for the core SDK's callback of an operation without a result.
 */
package im.getsocial.sdk.core.callback;

public interface OperationVoidCallback {
    void onSuccess();

    void onFailure(Exception exception);
}
