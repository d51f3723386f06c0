package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ChatManager {

    private static final String TAG = ChatManager.class.getSimpleName();

    //chat notifications
    public static final String ChatNewChatRoomAddedNotification = "ChatNewChatRoomAddedNotification";
    public static final String ChatRoomListChangedNotification = "ChatChatRoomListChangedNotification";
    public static final String ChatRoomUnreadStatusDidChangeNotification = "ChatChatRoomUnreadStatusDidChangeNotification";
    public static final String ChatDidReceiveTextMessageNotification = "ChatDidReceiveTextMessageNotification";
    public static final String ChatDidReceiveTypingStatusMessageNotification = "ChatDidReceiveTypingStatusMessageNotification";
    public static final String ChatDidReceivePresenceMessageNotification = "ChatDidReceivePresenceMessageNotification";

    private static final String DEFAULT_TOPIC = "DEFAULT_TOPIC";
    private static final String DEFAULT_GLOBAL_TOPIC = "global";
    public static final int TYPING_STATUS_TIMEOUT = 2;

    public static final class RPC {
        public static final String RPC_DISCOVER = "/chat/discovery";
        public static final String RPC_HISTORY = "/chat/get_history";
        public static final String RPC_MARK_ROOM_AS_READ = "/chat/update_ts";
        public static final String RPC_JOIN_ROOM = "/chat/subscribe";
        public static final String RPC_UNSUBSCRIBE = "/chat/leave_room";
        public static final String RPC_MUTE = "/chat/mute";
        public static final String RPC_UNMUTE = "/chat/unmute";
        public static final String RPC_CHANGE_PRESENCE = "/chat/change_presence";
        public static final String RPC_ROOM_INFO = "/chat/room_info";
        public static final String RPC_CHARON_PRESENCE = "charon.presence";
    }


    public final static class StatusCode {
        public static final int SUCCESS = 200;
    }

    private List<ChatRoom> chatRooms = new ArrayList<>();
    private List<String> subscribedRoomTopics = new ArrayList<>();
    private boolean chatRoomsDiscovered = false;
    private List<WeakReference<ChatManagerObserver>> observers = new ArrayList<>();
    private static volatile ChatManager singleton = null;
    private WAMPResultListener wampRpcRequestListener;

    public static ChatManager getInstance() {
        if (singleton == null) {
            synchronized(ChatManager.class) {
                if (singleton == null) {
                    singleton = new ChatManager();
                }
            }
        }
        return singleton;
    }

    private ChatManager() {
        registerForConnectionChanges();
        registerForReceivingMessages();
    }

    public void addObserver(ChatManagerObserver observer) {
        observers.add(new WeakReference<>(observer));
    }

    public void removeObserver(ChatManagerObserver observer) {
        for (Iterator<WeakReference<ChatManagerObserver>> iterator = observers.iterator(); iterator.hasNext();) {
            WeakReference<ChatManagerObserver> nextObserver = iterator.next();
            if (nextObserver.get() != null && nextObserver.get() == observer) {
                iterator.remove();
            }
        }
    }

    public void discoverRooms(ChatGeneralObserver observer) {
        JsonObject data = new JsonObject();
        Log.d(TAG, RPC.RPC_DISCOVER + " -" + data);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_DISCOVER, data, new WAMPResultListener(true){
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                chatRoomsDiscovered = true;
                List<ChatRoom> chatRooms = new ArrayList<>();
                for (JsonElement jsonElem: argumentsKw.get("data").getAsJsonArray()) {
                    ChatRoom chatRoom;
                    if ((chatRoom = ChatRoom.fromJson(jsonElem.getAsJsonObject())) != null) {
                        chatRooms.add(chatRoom);
                    } else {
                        observer.callOnFailure("Failed to get room");
                    }
                }
                ChatManager.this.chatRooms.clear();
                ChatManager.this.chatRooms.addAll(chatRooms);
                sortChatRooms(ChatManager.this.chatRooms);
                for (ChatRoom chatRoom : getAllChatRooms()) {
                    joinRoom(chatRoom, null);
                }
                observer.callOnSuccess(ChatManager.this.chatRooms);
            }
            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void getMessagesForRoom(final ChatRoom chatRoom, String offset, int limit, final ChatGeneralObserver observer) {
        JsonObject data = new JsonObject();
        data.addProperty("_topic", chatRoom.getTopic());
        data.addProperty("_offset", offset);
        data.addProperty("_limit", limit);

        Log.d(TAG, RPC.RPC_HISTORY + " -" + data);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_HISTORY, data, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                List<ChatMessage> result = new ArrayList<>();
                if(argumentsKw.has("error_code")){
                    //somethings wrong on the server
                    String error = argumentsKw.get("error_msg").getAsString();
                    observer.callOnFailure(error);
                    return;
                }

                for(JsonElement message : argumentsKw.get("data").getAsJsonArray()){
                    result.add(ChatMessage.fromJson(message.getAsJsonObject()));
                }
                Collections.reverse(result);
                observer.callOnSuccess(result);
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void markChatRoomAsRead(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        final JsonObject data = new JsonObject();
        data.addProperty("_topic", chatRoom.getTopic());

        Log.d(TAG, RPC.RPC_MARK_ROOM_AS_READ + " -" + data);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_MARK_ROOM_AS_READ, data, new WAMPResultListener(true){
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                chatRoom.setUnread(false);
                ChatManager.this.triggerNotification(ChatManager.ChatRoomUnreadStatusDidChangeNotification, chatRoom);
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public boolean hasSubscribedChatRoom(ChatRoom chatRoom) {
        if(subscribedRoomTopics == null || chatRoom == null) return false;
        for (String topic: subscribedRoomTopics) {
            if (topic.equals(chatRoom.getTopic()))
                return true;
        }
        return false;
    }

    public void joinRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        if (!hasSubscribedChatRoom(chatRoom)) {
            JsonObject data = new JsonObject();
            JsonArray auids = new JsonArray();
            data.add("_uids", auids);
            for (int i=0; i<chatRoom.getOtherParticipants().size(); i++) {
                auids.add(chatRoom.getOtherParticipants().get(i).getGuid());
            }

            auids.add(Session.getInstance().get(Session.Entity.Type.USER).getGuid());

            data.addProperty("_topic", chatRoom.getTopic());
            if(chatRoom instanceof PublicChatRoom) {
                data.addProperty("_name", ((PublicChatRoom) chatRoom).getName());
            }
            Log.d(TAG, RPC.RPC_JOIN_ROOM + " - " + data);

            GSWAMPClient.getInstance().callRPC(RPC.RPC_JOIN_ROOM, data, new WAMPResultListener(true) {
                @Override
                public void onSuccess(JsonObject argumentsKw) {
                    String topic = argumentsKw.get("topic").getAsString();
                    chatRoom.setTopic(topic);
                    subscribeForRoom(chatRoom);
                    if(observer != null) observer.callOnSuccess(chatRoom);
                }

                @Override
                public void onFailure(String errorMessage) {
                    if(observer!=null) observer.callOnFailure(errorMessage);
                }
            });
        } else {
            if(observer!=null){
                ChatRoom room = getChatRoomForTopic(chatRoom.getTopic());
                observer.callOnSuccess(room);
            }
        }
    }

    public void unsubscribeChatRoom(ChatRoom chatRoom){
        if(chatRoom == null) return;
        for (Iterator<String> iterator = subscribedRoomTopics.iterator(); iterator.hasNext();) {
            String topic = iterator.next();
            if (topic.equals(chatRoom.getTopic())) {
                iterator.remove();
            }
        }
        String topic = chatRoom.getTopic();
        GSWAMPClient.getInstance().unsubscribe(topic);
    }

    public void leaveRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        if (!hasSubscribedChatRoom(chatRoom)) {
            if(observer != null) observer.callOnSuccess();
            return;
        }
        JsonObject data = new JsonObject();
        JsonArray auids = new JsonArray();
        data.add("_uids", auids);
        auids.add(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        data.addProperty("_topic", chatRoom.getTopic());

        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, data, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                for(Iterator<ChatRoom> iterator = chatRooms.iterator(); iterator.hasNext();) {
                    ChatRoom cr=iterator.next();
                    if(cr.getTopic().equals(chatRoom.getTopic())) {
                        iterator.remove();
                    }
                }
                unsubscribeChatRoom(chatRoom);
                if(observer != null) observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                if(observer != null) observer.callOnFailure(errorMessage);
            }
        });
    }

    public void removeUserFromChatRoom(final ChatRoom chatRoom, final User user, final ChatGeneralObserver chatGeneralObserver) {

        JsonObject data = new JsonObject();
        data.addProperty("_topic", chatRoom.getTopic());
        JsonArray users = new JsonArray();
        data.add("_uids", users);
        users.add(user.getGuid());

        Log.d(TAG, RPC.RPC_UNSUBSCRIBE + " - " + data);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, data, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                int status = argumentsKw.get("status").getAsInt();
                if (status == StatusCode.SUCCESS) {
                    chatRoom.removeParticipant(user);
                    chatGeneralObserver.callOnSuccess(chatRoom);
                } else {
                    chatGeneralObserver.callOnFailure("User was not removed");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                chatGeneralObserver.callOnFailure(errorMessage);
            }
        });
    }

    public void muteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject data = new JsonObject();
        data.addProperty("_topic", chatRoom.getTopic());
        Log.d(TAG, RPC.RPC_MUTE + " -" + data);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_MUTE, data, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void unmuteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject data = new JsonObject();
        data.addProperty("_topic", chatRoom.getTopic());
        Log.d(TAG, RPC.RPC_UNMUTE + " -" + data);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNMUTE, data, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void sendTypingStatus(TypingStatus status, ChatRoom chatRoom, ChatGeneralObserver observer) {
        ChatMessage message = new ChatMessage();
        message.setContent(ChatMessageContent.createWithTypingStatus(status, TYPING_STATUS_TIMEOUT));
        sendMessage(message, chatRoom, true, observer);
    }

    public void sendChatMessage(ChatMessageContent messageContent, ChatRoom chatRoom, ChatGeneralObserver observer) {
        ChatMessage message = new ChatMessage();
        message.setContent(messageContent);
        if(messageContent.hasText()) {
            boolean allowed = textMessagePassLocalModeration(message, chatRoom);
            if (!allowed) {
                observer.callOnFailure("Message sent was cancelled after moderation");
                return;
            }
        }
        sendMessage(message, chatRoom, false, observer);
    }

    public void sendMessage(final ChatMessage message, final ChatRoom chatRoom, final boolean sendMeTypingStatus, final ChatGeneralObserver observer) {
        final JsonObject data = new JsonObject();
        data.addProperty("_type", message.getContent().getContentTypeAsString());
        JsonObject content = new JsonObject();
        data.add("_content", content);

        ChatMessageContent messageContent = message.getContent();
        if (messageContent.hasText()) {
            content.addProperty("text", messageContent.getText());
        } else if(messageContent.hasTypingStatus()) {
            content.addProperty("status", messageContent.getTypingStatus().getIntValue());
            content.addProperty("timeout", messageContent.getTypingStatusTimeout());
        } else if(messageContent.hasPresenceStatus()) {
            content.addProperty("status", messageContent.getPresenceStatus().getIntValue());
        } else {
            observer.callOnFailure("Message could not be sent. Unknown content");
            return;
        }
        Log.d(TAG, "publish -" + data );
        if(GSWAMPClient.getInstance().isSubscribedToTopic(chatRoom.getTopic())) {
            GSWAMPClient.getInstance().publish(chatRoom.getTopic(), data, sendMeTypingStatus, new WAMPResultListener(true) {
                @Override
                public void onSuccess(JsonObject argumentsKw) {
                    observer.callOnSuccess(message);
                }

                @Override
                public void onFailure(String errorMessage) {
                    observer.callOnFailure(errorMessage);
                }
            });
        } else {
            joinRoom(chatRoom, new ChatGeneralObserver(true) {
                @Override
                protected void onSuccess(Object... results) {
                    GSWAMPClient.getInstance().publish(chatRoom.getTopic(), data, sendMeTypingStatus, new WAMPResultListener(true) {
                        @Override
                        public void onSuccess(JsonObject argumentsKw) {
                            observer.callOnSuccess(message);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            observer.callOnFailure(errorMessage);
                        }
                    });
                }
                @Override
                protected void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
                }
            });
        }
    }


    private boolean textMessagePassLocalModeration(ChatMessage message, ChatRoom chatRoom) {
        if (message.getContent().hasText()) {
            GetSocial.ContentSource contentSource = chatRoom instanceof PrivateChatRoom ? GetSocial.ContentSource.PRIVATE_CHAT_MESSAGE : GetSocial.ContentSource.PUBLIC_CHAT_MESSAGE;
            String moderatedMessage = GetSocial.getInstance().onUserGeneratedContentIntent(contentSource, message.getContent().getText());
            if (moderatedMessage == null) {
                return false;
            }
            message.getContent().setText(moderatedMessage);
        }
        return true;
    }

    public void fetchPresence(List<String> userIds, final ChatGeneralObserver observer) {
        JsonObject data = new JsonObject();
        JsonArray uids = new JsonArray();
        for(String userId : userIds){
            uids.add(userId);
        }
        data.add("_uids", uids);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_CHARON_PRESENCE, data, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                if(observer != null) observer.callOnSuccess(argumentsKw);
            }

            @Override
            public void onFailure(String errorMessage) {
                if(observer != null) observer.callOnFailure(errorMessage);
            }
        });
    }

    private void addChatRoom(ChatRoom chatRoom) {
        chatRooms.add(0, chatRoom);
        triggerNotification(ChatManager.ChatNewChatRoomAddedNotification, chatRoom);
    }

    public PublicChatRoom getPublicChatRoom(String name) {
        for(ChatRoom room : chatRooms) {
            if(room instanceof PublicChatRoom && ((PublicChatRoom) room).getName().equals(name))
                return (PublicChatRoom) room;
        }
        return null;
    }

    public PrivateChatRoom createPrivateChatRoomForUser(InternalUser otherUser) {
        List<InternalUser> participants = new ArrayList<>();
        participants.add((InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource());
        participants.add(otherUser);
        PrivateChatRoom privateChatRoom = new PrivateChatRoom(participants, "p:" + DEFAULT_TOPIC);
        addChatRoom(privateChatRoom);
        return privateChatRoom;
    }

    public PublicChatRoom createPublicChatRoomWithName(String name) {
        String topic = "g:" + name;
        List<InternalUser> participants = new ArrayList<>();
        Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
        if(entity == null) {
            Log.e(TAG, "Internal user is null");
            return null;
        }
        participants.add((InternalUser) entity.getResource());
        PublicChatRoom publicChatRoom = new PublicChatRoom(participants, name, topic);
        addChatRoom(publicChatRoom);
        return publicChatRoom;
    }

    public PrivateChatRoom getChatRoomForUser(String guid) {
        for(ChatRoom room : chatRooms) {
            if(room instanceof PrivateChatRoom) {
                PrivateChatRoom privateChatRoom = (PrivateChatRoom) room;
                if(privateChatRoom.getOtherParticipant().getGuid().equals(guid)) return privateChatRoom;
            }
        }
        return null;
    }

    public ChatRoom getChatRoomForTopic(String topic) {
        for(ChatRoom room : chatRooms) {
            if(room.getTopic().equals(topic)) return room;
        }
        return null;
    }

    public int getCountUnreadPrivateChatRooms() {
        int count = 0;
        for(ChatRoom room : chatRooms) {
            if(room.isUnread() && room instanceof PrivateChatRoom) count++;
        }
        return count;
    }

    public int getCountUnreadPublicChatRooms() {
        int count = 0;
        for(ChatRoom room : chatRooms) {
            if(room.isUnread() && room instanceof PublicChatRoom) count++;
        }
        return count;
    }

    public List<ChatRoom> getAllChatRooms() {
        return new ArrayList<>(chatRooms);
    }

    public List<PrivateChatRoom> getPrivateChatRooms() {
        List<PrivateChatRoom> privateChatRooms = new ArrayList<>();
        for(ChatRoom room : chatRooms) {
            if(room instanceof PrivateChatRoom && room.getLastMessage() != null) {
                privateChatRooms.add((PrivateChatRoom) room);
            }
        }
        return privateChatRooms;
    }

    public List<PublicChatRoom> getPublicChatRooms() {
        List<PublicChatRoom> publicChatRooms = new ArrayList<>();
        for(ChatRoom room : chatRooms) {
            if(room instanceof PublicChatRoom) {
                publicChatRooms.add((PublicChatRoom) room);
            }
        }
        return publicChatRooms;
    }

    public void sortChatRooms(List<ChatRoom> chatRooms) {
        Collections.sort(chatRooms, new Comparator<ChatRoom>() {
            @Override
            public int compare(ChatRoom lhs, ChatRoom rhs) {
                if(lhs.getLastMessage() == null) {
                    if(rhs.getLastMessage() == null) {
                        if((lhs instanceof PublicChatRoom) || (rhs instanceof PublicChatRoom)) return Boolean.compare(lhs instanceof PublicChatRoom, rhs instanceof PublicChatRoom);
                        return lhs.getOtherParticipants().get(0).getDisplayName().compareTo(rhs.getOtherParticipants().get(0).getDisplayName());
                    }
                    return 1;
                } else if(rhs.getLastMessage() == null) {
                    return -1;
                } else {
                    return (-1) * lhs.getLastMessage().getTimestamp().compareTo(rhs.getLastMessage().getTimestamp());
                }
            }
        });
    }

    public void moveChatRoomToTop(ChatRoom chatRoom) {
        if(getChatRoomForTopic(chatRoom.getTopic()) != null) {
            chatRooms.remove(getChatRoomForTopic(chatRoom.getTopic()));
            chatRooms.add(0, chatRoom);
            triggerNotification(ChatRoomListChangedNotification);
        }
    }

    protected void triggerNotification(String notification, Object... results) {
        for (Iterator<WeakReference<ChatManagerObserver>> iterator = observers.iterator(); iterator.hasNext();) {
            WeakReference<ChatManagerObserver> weakObserver = iterator.next();
            ChatManagerObserver observer = weakObserver.get();
            if (observer != null) {
                observer.callOnNotification(notification, results);
            }
            // Clean dead weak reference if GC has claimed target
            else {
                iterator.remove();
            }
        }
    }

    private void registerForConnectionChanges() {
        GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(GSWAMPClient.ConnectionState o) {
                if (o == GSWAMPClient.ConnectionState.DISCONNECTED) {
                    if (ChatManager.this.subscribedRoomTopics != null) {
                        ChatManager.this.subscribedRoomTopics.clear();
                    }
                } else if (o == GSWAMPClient.ConnectionState.CONNECTED) {
                    for (ChatRoom chatRoom : getAllChatRooms()) {
                        joinRoom(chatRoom, null);
                    }
                }
            }
        });
    }

    public void getRoomInfo(String topic, final ChatGeneralObserver observer) {
        JsonObject data = new JsonObject();
        data.addProperty("_topic", topic);
        Log.d(TAG, RPC.RPC_ROOM_INFO + " -" + data);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_ROOM_INFO, data, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                ChatRoom chatRoom;
                if ((chatRoom = ChatRoom.fromJson(argumentsKw.get("data").getAsJsonObject())) != null) {
                    observer.callOnSuccess(chatRoom);
                } else {
                    observer.callOnFailure("Failed to get room");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    private void registerForReceivingMessages() {
        wampRpcRequestListener = new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                String topic = argumentsKw.get("topic").getAsString();
                getRoomInfo(topic, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... results) {
                        ChatRoom chatRoom = (ChatRoom) results[0];
                        ChatManager.this.addOrUpdate(chatRoom);
                        ChatManager.this.joinRoom(chatRoom, null);
                    }
                    @Override
                    protected void onFailure(String errorMessage) {
                        Log.e(TAG, errorMessage);
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, errorMessage);
            }
        };
        GSWAMPClient.getInstance().addWampRPCRequestListener(wampRpcRequestListener);
    }

    private void addOrUpdate(ChatRoom chatRoom) {
        for(Iterator<ChatRoom> iterator = chatRooms.iterator(); iterator.hasNext();) {
            ChatRoom cr=iterator.next();
            if(cr.getTopic().equals(chatRoom.getTopic())) {
                iterator.remove();
                break;
            }
        }
        chatRooms.add(chatRoom);
        triggerNotification(ChatManager.ChatRoomUnreadStatusDidChangeNotification, chatRoom);
    }

    public void subscribeForRoom(final ChatRoom chatRoom) {
        if(subscribedRoomTopics == null) {
            subscribedRoomTopics = new ArrayList<>();
        }
        if(chatRoom instanceof  PublicChatRoom) {
            if(!((PublicChatRoom) chatRoom).isCanSubscribe()) return;
        }
        unsubscribeChatRoom(chatRoom);
        subscribedRoomTopics.add(chatRoom.getTopic());

        Log.d(TAG, chatRoom.getTopic());
        GSWAMPClient.getInstance().subscribe(chatRoom.getTopic(), new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                ChatMessage message;
                if ((message = ChatMessage.fromJson(argumentsKw)) != null && message.getContent() != null) {
                    ChatMessageContent content = message.getContent();
                    if (content.hasText()) {
                        chatRoom.setLastMessage(message);
                        triggerNotification(ChatDidReceiveTextMessageNotification, message, chatRoom);
                        moveChatRoomToTop(chatRoom);
                        if(!message.getSender().getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
                            chatRoom.setUnread(true);
                            triggerNotification(ChatManager.ChatRoomUnreadStatusDidChangeNotification, chatRoom);
                        }
                    } else if(content.hasTypingStatus()) {
                        chatRoom.addMessage(message);
                        triggerNotification(ChatDidReceiveTypingStatusMessageNotification, message, chatRoom);
                    } else if(content.hasPresenceStatus()) {
                        triggerNotification(ChatDidReceivePresenceMessageNotification, message.getContent().getPresenceStatus().getIntValue(), chatRoom);
                    } else {
                        Log.d("Received chat message with Unknown type");
                    }
                } else {
                    Log.e("ChatMessage parsing error");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(errorMessage);
            }
        });
    }

    public List<WeakReference<ChatManagerObserver>> getObservers() {
        return observers;
    }
}
