/*
 * Stand-in for the core SDK's operations: each one is a call to the chat server stand-in, whose
 * result it reads into its own fields before its observer hears of it.
 */
package im.getsocial.sdk.core.operation;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.observers.OperationObserver;

public abstract class OperationBase {
    private OperationObserver observer;

    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    protected abstract String getProcedure();

    protected abstract JsonObject getRequest();

    protected abstract void readResult(JsonObject result);

    void execute() {
        GSWAMPClient.getInstance().callRPC(getProcedure(), getRequest(), new WAMPResultListener(false) {
            @Override
            public void onSuccess(JsonObject result) {
                readResult(result);
                if (observer != null) observer.callOnSuccess(OperationBase.this);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (observer != null) observer.callOnFailure(OperationBase.this);
            }
        });
    }
}
