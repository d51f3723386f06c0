/*
 * Base class for a chat room. It keeps the participants, a capped list of recent messages, the
 * last message, an unread flag and a topic, and derives the room id from Utilities.md5 of the
 * topic. Network work goes through ChatManager. Each call is wrapped in a ChatGeneralObserver that
 * passes success or failure on to the caller's optional callback, turning the error text into an
 * Exception. fromJson builds a PublicChatRoom or PrivateChatRoom from a server object.
 * setTypingStatus drops repeats of the same status within a whole second, tracked in two fields
 * shared across calls.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChatRoom {

    private List<ChatMessage> messages = new ArrayList<>();
    private ChatMessage lastMessage = null;
    private boolean unread;
    /**
     * The room keeps its own list; the constructor adds the given users instead of keeping the
     * caller's list.
     */
    private List<InternalUser> participants = new ArrayList<InternalUser>();
    private String topic;

    protected ChatRoom(List<InternalUser> participants, String topic) {
        this.participants.addAll(participants);
        this.topic = topic;
    }

    protected void setTopic(String topic) {
        this.topic = topic;
    }

    protected String getTopic() {
        return this.topic;
    }

    protected void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getRoomId() {
        if (topic == null) {
            return null;
        }
        return Utilities.md5(topic);
    }

    public boolean isUnread() {
        return unread;
    }

    protected void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * Returns the room's stored message list itself, with no server call; the public overload
     * below fetches from the server instead.
     */
    protected List<ChatMessage> getMessagesBeforeChatMessage() {
        return this.messages;
    }

    public void getMessagesBeforeChatMessage(final ChatMessage lastMessage, int limit, final OperationCallback<List<ChatMessage>> callback) {

        // Checked here, so callers get the exception at once and not through the callback.
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit should be greater than zero");
        }

        String lastMessageGuid = "";
        // A null lastMessage becomes an empty guid and is passed to ChatManager as such.
        if (lastMessage != null) {
            lastMessageGuid = lastMessage.getGuid();
        }

        getMessagesBeforeChatMessageByGuid(lastMessageGuid, limit, callback);
    }

    private void getMessagesBeforeChatMessageByGuid(String lastMessageGuid, int limit, final OperationCallback<List<ChatMessage>> callback) {
        ChatManager.getInstance().getMessagesForRoom(this, lastMessageGuid, limit, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                // args[0] is cast to the list of fetched messages. It is copied into a new list
                // before the callback gets it, and nothing is added to this room's stored
                // messages.
                List<ChatMessage> messagesResponse = (List<ChatMessage>) args[0];
                List<ChatMessage> newMessages = new ArrayList<>();
                for (ChatMessage message : messagesResponse) {
                    newMessages.add(message);
                }

                if (callback != null) {
                    callback.onSuccess(newMessages);
                }
            }

            @Override
            protected void onFailure(String errorMessage) {
                if (callback != null) {
                    callback.onFailure(new Exception(errorMessage));
                }
            }
        });
    }

    protected void removeParticipant(User user) {
        if (participants == null) {
            return;
        }

        // Uses an explicit iterator because removing inside a for-each loop would throw
        // ConcurrentModificationException. Every entry with the user's guid is removed, not only
        // the first.
        Iterator<InternalUser> it = participants.iterator();
        while (it.hasNext()) {
            InternalUser participant = it.next();
            if (participant.getGuid().equals(user.getGuid())) {
                it.remove();
            }
        }
    }

    protected List<User> getOtherParticipants() {
        List<User> participants = new ArrayList<>();
        for (int i = 0; i < this.participants.size(); i++) {
            InternalUser user = this.participants.get(i);
            // Skips the session user by guid. For example, participants A, B and the current user
            // give a list of A and B, each wrapped in a new User.
            if (user.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
                continue;
            } else {
                participants.add(new User(user));
            }
        }
        return participants;
    }

    /**
     * Upper bound on messages kept by addMessage; the oldest is dropped once this is passed.
     */
    protected static final int MAX_MESSAGES_COUNT = 20;

    protected void addMessage(ChatMessage msg) {
        // Both branches do the same steps: append, trim, set lastMessage. For example, adding a
        // 21st message makes the size 21, which is above 20, so index 0, the oldest, is removed
        // and 20 remain.
        if (msg.getContent().hasText()) {
            messages.add(msg);

            if (messages.size() > MAX_MESSAGES_COUNT) {
                messages.remove(0);
            }

            this.lastMessage = msg;
        } else {
            messages.add(msg);

            if (messages.size() > MAX_MESSAGES_COUNT) {
                messages.remove(0);
            }

            this.lastMessage = msg;
        }
    }

    protected void addMessages(List<ChatMessage> messages) {
        // Treats the given list as older messages: the current ones are appended after it, and the
        // given list, now modified, becomes the room's list. The 20-message cap is not applied
        // here.
        messages.addAll(this.messages);

        this.messages = messages;
    }

    /**
     * Replaces the list by reference, with no copy and no cap.
     */
    protected void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    protected static ChatRoom fromJson(JsonObject jsonObject) {
        ChatRoom chatRoom = null;

        boolean unread = jsonObject.get("unread").getAsBoolean();
        String topic = jsonObject.get("topic").getAsString();
        boolean isPublic = jsonObject.get("public").getAsBoolean();

        if (isPublic) {
            // A public room gets no participants, and its topic is passed for both remaining
            // constructor arguments.
            chatRoom = new PublicChatRoom(new ArrayList<>(), topic, topic);
            chatRoom.setUnread(unread);
        } else {

            List<InternalUser> participants = new ArrayList<>();
            JsonArray participantsJson = jsonObject.getAsJsonArray("participants");

            for (JsonElement participant : participantsJson) {
                String guid = participant.getAsJsonObject().get("guid").getAsString();
                String displayName = participant.getAsJsonObject().get("display_name").getAsString();
                String avatarUrl = participant.getAsJsonObject().get("avatar").getAsString();
                participants.add(new InternalUser(guid, displayName, avatarUrl, null));
            }

            // A private room with no participants in the JSON is not built; the method logs and
            // returns null.
            if (!participants.isEmpty()) {
                chatRoom = new PrivateChatRoom(participants, topic);
                chatRoom.setUnread(unread);
            } else {
                Log.e("Can not create private chat room, without other participant");
            }
        }

        if (chatRoom != null) {
            // last_msg may be absent or JSON null, and in that case the room has no last message.
            if (!GsonHelper.isNull(jsonObject.get("last_msg"))) {
                ChatMessage chatMessage = ChatMessage.fromJson(jsonObject.getAsJsonObject("last_msg"));
                chatRoom.setLastMessage(chatMessage);
            } else {
                chatRoom.setLastMessage(null);
            }
        }

        return chatRoom;
    }

    public void markAsRead(final OperationVoidCallback callback) {
        ChatManager.getInstance().markChatRoomAsRead(this, new ChatGeneralObserver(false) {
            @Override
            protected void onSuccess(Object... args) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(String errorMessage) {
                if (callback != null) {
                    callback.onFailure(new Exception(errorMessage));
                }
            }
        });
    }

    public void sendMessage(ChatMessageContent messageContent, final OperationVoidCallback callback) {
        if (messageContent == null) {
            // Null content fails at once with an exception instead of being reported through the
            // callback.
            throw new IllegalArgumentException("Can't send null messageContent");
        }

        ChatManager.getInstance().sendChatMessage(messageContent, this, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(String errorMessage) {
                if (callback != null) {
                    callback.onFailure(new Exception(errorMessage));
                }
            }
        });
    }

    public void setTypingStatus(TypingStatus typingStatus, final OperationVoidCallback callback) {
        // A dropped repeat still reports success, so callers can't tell it apart from a status
        // that was sent.
        if (!shouldSendTypingStatus(typingStatus)) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // Status and time are recorded before the request, so even a failed send stops an
            // identical status for the rest of that second.
            lastTypingStatusSentTimestamp = System.currentTimeMillis() / 1000L;
            lastTypingStatus = typingStatus;
            ChatManager.getInstance().sendTypingStatus(typingStatus, this, new ChatGeneralObserver(false) {
                @Override
                protected void onSuccess(Object... args) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                protected void onFailure(String errorMessage) {
                    if (callback != null) {
                        callback.onFailure(new Exception(errorMessage));
                    }
                }
            });
        }
    }

    /**
     * With these start values the first call always sends: a NOT_TYPING status counts as outdated
     * because 0 + 1 is below the current time in seconds.
     */
    private TypingStatus lastTypingStatus = TypingStatus.NOT_TYPING;
    private long lastTypingStatusSentTimestamp = 0;

    private boolean shouldSendTypingStatus(TypingStatus typingStatus) {
        // Only an identical status still within its second is dropped; a change of status is
        // always sent.
        if (lastTypingStatus == typingStatus && !isTypingStatusOutdated()) {
            return false;
        }
        return true;
    }

    // A typing status counts as outdated one second after it was sent
    private boolean isTypingStatusOutdated() {
        // Whole seconds are compared after integer division. For example, a status sent at 100.9 s
        // is stored as 100 and becomes outdated at 101.0 s, only 0.1 s later.
        if (lastTypingStatusSentTimestamp + 1 > System.currentTimeMillis() / 1000L) {
            return false;
        }
        return true;
    }
}
