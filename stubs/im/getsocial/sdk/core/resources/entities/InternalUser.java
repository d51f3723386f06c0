/*
 * Stand-in for the core SDK's user record (the SDK's core can't be had), filled from the chat
 * server stand-in's user look-ups.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.PresenceType;

import java.util.HashMap;
import java.util.Map;

public class InternalUser extends CoreEntity {
    /** Users whose game reports an older chat version can't chat. */
    public static final int MINIMUM_CHAT_VERSION = 1;

    private final String displayName;
    private final String avatarUrl;
    private final Map<String, String> identities;
    private int chatVersion = MINIMUM_CHAT_VERSION;
    private RelationshipsSummary relationshipsSummary;

    public InternalUser(String guid, String displayName, String avatarUrl, Map<String, String> identities) {
        super(guid);
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.identities = identities;
    }

    public static InternalUser fromJson(JsonObject json) {
        Map<String, String> identities = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("identities").entrySet()) {
            identities.put(entry.getKey(), entry.getValue().getAsString());
        }
        InternalUser user = new InternalUser(json.get("guid").getAsString(), json.get("display_name").getAsString(),
                json.get("avatar").getAsString(), identities);
        user.chatVersion = json.get("chat_version").getAsInt();
        user.relationshipsSummary = new RelationshipsSummary(json.get("followed").getAsInt());
        return user;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Map<String, String> getIdentities() {
        return identities;
    }

    public boolean hasRequiredMinimumChatVersion() {
        return chatVersion >= MINIMUM_CHAT_VERSION;
    }

    public RelationshipsSummary getRelationshipsSummary() {
        return relationshipsSummary;
    }

    public static class RelationshipsSummary {
        private final int numberOfFollowed;

        RelationshipsSummary(int numberOfFollowed) {
            this.numberOfFollowed = numberOfFollowed;
        }

        public int getNumberOfFollowed() {
            return numberOfFollowed;
        }
    }

    public static class Presence {
        public static String getPresenceText(PresenceType presence) {
            switch (presence) {
                case ONLINE:
                    return "Online";
                case OFFLINE:
                    return "Offline";
                default:
                    return "";
            }
        }
    }
}
