/*
 * Builds a single chat screen for one target, chosen by static factories that each fill one or two
 * fields. Those fields round-trip through a JSON object under keys that onSerialize and
 * onDeserialize share. getContentView picks the kind of chat from whichever fields are set. A
 * registered action listener can then approve or refuse the open before the view reaches the
 * caller.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.util.GsonHelper;

public class ChatViewBuilder extends ViewBuilder {

    /**
     * Each factory fills only its own field, except constructWithUserIdAndProviderId, which sets
     * both user and provider.
     */
    private String userId;
    private String providerId;

    private String chatRoomTopic;

    private String roomName;

    /**
     * Recomputed on every getContentView call. It is true for user-based chats and false only for
     * the room-name branch, and it selects OPEN_PRIVATE_CHAT or OPEN_PUBLIC_CHAT for the listener.
     */
    private boolean isPrivateChat;

    public static ChatViewBuilder constructWithUserId(String userId) {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        chatViewBuilder.userId = userId;
        return chatViewBuilder;
    }

    public static ChatViewBuilder constructWithUserIdAndProviderId(String userId, String providerId) {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        chatViewBuilder.userId = userId;
        chatViewBuilder.providerId = providerId;
        return chatViewBuilder;
    }

    public static ChatViewBuilder constructWithChatRoomTopic(String chatRoomTopic) {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        chatViewBuilder.chatRoomTopic = chatRoomTopic;
        return chatViewBuilder;
    }

    public static ChatViewBuilder constructWithRoomName(String roomName) {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        chatViewBuilder.roomName = roomName;
        return chatViewBuilder;
    }

    protected ChatViewBuilder() {
        super();
    }

    @Override
    public ChatViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject dto) {
        super.onSerialize(dto);
        // The JSON keys differ from the field names ("provider" and "conversationId").
        // onDeserialize must read exactly the same keys, or a restored builder loses its target.
        GsonHelper.putOptProperty(dto, "userId", userId);
        GsonHelper.putOptProperty(dto, "provider", providerId);
        GsonHelper.putOptProperty(dto, "conversationId", chatRoomTopic);
        GsonHelper.putOptProperty(dto, "roomName", roomName);
    }

    @Override
    public void onDeserialize(JsonObject dto) {
        super.onDeserialize(dto);
        // An absent key reads back as null, which getContentView treats as not set.
        userId = GsonHelper.asString(dto.get("userId"), null);
        providerId = GsonHelper.asString(dto.get("provider"), null);
        chatRoomTopic = GsonHelper.asString(dto.get("conversationId"), null);
        roomName = GsonHelper.asString(dto.get("roomName"), null);
    }

    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
        isPrivateChat = true;

        // Precedence is providerId, then userId, then roomName, then chatRoomTopic, so a builder
        // holding both a provider and a user id opens the provider chat. With none of them set, the
        // listener gets null at once and no action is reported.
        final Chat chat;
        if (providerId != null) {
            chat = Chat.constructWithUserIdAndProviderId(context, userId, providerId);
        } else if (userId != null) {
            chat = Chat.constructWithUserId(context, userId);
        } else if (roomName != null) {
            isPrivateChat = false;
            chat = Chat.constructForRoomName(context, roomName);
            // A title set on the builder is applied only to room chats; user chats ignore it.
            if (getTitle() != null) {
                chat.setTitle(getTitle());
            }
        } else if (chatRoomTopic != null) {
            chat = Chat.constructForChatRoomTopic(context, chatRoomTopic);
        } else {
            onContentViewListener.onContentView(null);
            return;
        }

        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.OnActionPerformListener onActionPerformListener = GetSocial.getInstance().getOnActionPerformListener();

            GetSocial.Action action = isPrivateChat ? GetSocial.Action.OPEN_PRIVATE_CHAT : GetSocial.Action.OPEN_PUBLIC_CHAT;

            onActionPerformListener.onActionPerform(action, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean shouldPerformAction) {
                    if (shouldPerformAction) {
                        onContentViewListener.onContentView(chat);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(chat);
        }
    }
}
