/*
 * Stand-in for the core SDK's user look-up by guid, answered by the chat server stand-in.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class GetUser extends OperationBase {
    public String guid;
    public InternalUser user;

    @Override
    protected String getProcedure() {
        return "users.get";
    }

    @Override
    protected JsonObject getRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("guid", guid);
        return request;
    }

    @Override
    protected void readResult(JsonObject result) {
        user = InternalUser.fromJson(result.getAsJsonObject("user"));
    }
}
