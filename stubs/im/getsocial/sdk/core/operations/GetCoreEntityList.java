/*
 * Stand-in for the core SDK's list of related users (here: whom a user follows), answered by the
 * chat server stand-in.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.List;

public class GetCoreEntityList extends OperationBase {
    public enum EntityListType {
        FOLLOWING
    }

    public String guid;
    public EntityListType type = EntityListType.FOLLOWING;
    public List<InternalUser> entities = new ArrayList<>();

    @Override
    protected String getProcedure() {
        return "users.following";
    }

    @Override
    protected JsonObject getRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("guid", guid);
        return request;
    }

    @Override
    protected void readResult(JsonObject result) {
        entities = new ArrayList<>();
        for (JsonElement user : result.getAsJsonArray("data")) {
            entities.add(InternalUser.fromJson(user.getAsJsonObject()));
        }
    }
}
