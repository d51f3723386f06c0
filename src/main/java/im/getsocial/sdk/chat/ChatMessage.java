/*
 * Holds one chat message, with its id, send time, topic, sender and content, and builds it from
 * the server's JSON. fromJson reads the shared fields and wraps the sender in a new User. It then
 * picks the content kind from the type field: text, typing status with a timeout, or presence.
 * wasSentByMe compares the sender's guid with the current session user's guid.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Date;

public class ChatMessage {
    private static final String TAG = ChatMessage.class.getSimpleName();

    private static final String TEXT = "text";
    private static final String IMAGE = "image";
    private static final String STATUS = "status";
    private static final String PRESENCE = "presence";
    private String topic;
    private Date timestamp;
    private String guid;
    private User sender;
    private ChatMessageContent content;

    public User getSender() {
        return sender;
    }

    public String getGuid() {
        return guid;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public ChatMessageContent getContent() {
        return this.content;
    }

    public boolean wasSentByMe() {
        // Compares guids, not User objects, since fromJson builds a fresh User for every message.
        return sender.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
    }

    private void setTopic(String topic) {
        this.topic = topic;
    }

    private void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    private void setGuid(String guid) {
        this.guid = guid;
    }

    protected void setSender(User sender) {
        this.sender = sender;
    }

    protected void setContent(ChatMessageContent content) {
        this.content = content;
    }

    protected String getTopic() {
        return this.topic;
    }

    /**
     * Construction is limited to this package and subclasses; fromJson is the path shown here.
     */
    protected ChatMessage() {
    }

    protected static ChatMessage fromJson(JsonElement json) {
        // A missing or JSON-null element yields null instead of a message.
        if (GsonHelper.isNull(json)) {
            return null;
        }

        JsonObject jsonObject = json.getAsJsonObject();

        // Every field read here is required: for a missing key, Gson's get returns null and the
        // chained getAs call fails.
        String guid = jsonObject.get("id").getAsString();
        // sent_on is in seconds and Date takes milliseconds, so 2 becomes 2000.
        Date timestamp = new Date(jsonObject.get("sent_on").getAsLong() * 1000);
        JsonObject senderObject = jsonObject.getAsJsonObject("sender");
        String senderGuid = senderObject.get("guid").getAsString();
        String senderIdentity = senderObject.get("display_name").getAsString();
        String senderAvatarUrl = senderObject.get("avatar").getAsString();
        // The fourth argument stays null because the sender JSON supplies only guid, display name
        // and avatar.
        InternalUser internalUser = new InternalUser(senderGuid, senderIdentity, senderAvatarUrl, null);
        User sender = new User(internalUser);
        String topic = jsonObject.get("topic").getAsString();
        String type = jsonObject.get("type").getAsString();
        Boolean system = jsonObject.get("system").getAsBoolean();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setTopic(topic);
        chatMessage.setSender(sender);
        chatMessage.setGuid(guid);
        chatMessage.setTimestamp(timestamp);

        JsonObject content = jsonObject.getAsJsonObject("content");
        ChatMessageContent messageContent = null;
        // The type string picks the content factory. For example, type "status" with status and
        // timeout fields gives typing-status content built through TypingStatus.fromInt.
        switch (type) {
            case TEXT: {
                String text = content.get("text").getAsString();
                messageContent = ChatMessageContent.createWithText(text);
                break;
            }
            case STATUS: {
                int typingStatus = content.get("status").getAsInt();
                int typingStatusTimeout = content.get("timeout").getAsInt();
                messageContent = ChatMessageContent.createWithTypingStatus(TypingStatus.fromInt(typingStatus), typingStatusTimeout);
                break;
            }
            case PRESENCE: {
                int presenceStatus = content.get("status").getAsInt();
                messageContent = ChatMessageContent.createWithPresenceType(PresenceType.fromInt(presenceStatus));
                break;
            }
            // An unrecognised type is only logged, so the message is still returned, but with null
            // content.
            default:
                Log.e(TAG, "Undefined chat message type");
                break;
        }


        chatMessage.setContent(messageContent);

        return chatMessage;
    }
}
