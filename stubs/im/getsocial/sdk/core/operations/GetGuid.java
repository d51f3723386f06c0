/*
 * Stand-in for the core SDK's look-up of a user's guid by an identity (provider and id), answered
 * by the chat server stand-in; guid stays null when nobody has that identity.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.GsonHelper;

public class GetGuid extends OperationBase {
    public String provider;
    public String id;
    public String guid;

    @Override
    protected String getProcedure() {
        return "users.guid";
    }

    @Override
    protected JsonObject getRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("provider", provider);
        request.addProperty("id", id);
        return request;
    }

    @Override
    protected void readResult(JsonObject result) {
        guid = GsonHelper.asString(result.get("guid"), null);
    }
}
