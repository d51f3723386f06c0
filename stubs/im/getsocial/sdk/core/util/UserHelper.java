/*
 * Stand-in for the core SDK's user helper: fetches a user by guid.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public final class UserHelper {
    public static void getInternalUser(final String guid, final OperationCallback<InternalUser> callback) {
        GetUser getUser = new GetUser();
        getUser.guid = guid;
        getUser.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                callback.onSuccess(((GetUser) operation).user);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                callback.onFailure(new Exception("No user " + guid));
            }
        });
        OperationHandler.getInstance().execute(getUser);
    }
}
