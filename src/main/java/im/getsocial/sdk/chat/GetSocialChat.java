package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.UserHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat's entry point for apps: finds, creates and joins rooms through ChatManager, and turns
 * ChatManager's notifications into calls of the listeners added here.
 */
public class GetSocialChat {

    public interface RoomMessageListener {
        void onPublicRoomMessage(PublicChatRoom publicChatRoom, ChatMessage chatMessage);

        void onPrivateRoomMessage(PrivateChatRoom privateChatRoom, ChatMessage chatMessage);
    }

    public interface RoomTypingStatusListener {
        void onPublicRoomTypingStatusReceived(PublicChatRoom publicChatRoom, User user, TypingStatus typingStatus);

        void onPrivateRoomTypingStatusReceived(PrivateChatRoom privateChatRoom, User user, TypingStatus typingStatus);
    }

    public interface OnUnreadRoomsCountChangedListener {
        void onUnreadRoomsCountChanged(int unreadPublicRoomsCount, int unreadPrivateRoomsCount);
    }

    /**
     * @deprecated use {@link OnUnreadRoomsCountChangedListener}; this one hears the private rooms only.
     */
    @Deprecated
    public interface OnUnreadConversationsCountChangedListener {
        void onUnreadConversationsCountChanged(int unreadConversationsCount);
    }

    private static GetSocialChat instance;

    private final List<RoomMessageListener> roomMessageListeners = new CopyOnWriteArrayList<>();
    private final List<RoomTypingStatusListener> roomTypingStatusListeners = new CopyOnWriteArrayList<>();
    private final List<OnUnreadRoomsCountChangedListener> onUnreadRoomsCountChangedListeners = new CopyOnWriteArrayList<>();
    private OnUnreadConversationsCountChangedListener onUnreadConversationsCountChangedListener;

    // ChatManager holds its observers weakly, so this one is held here.
    private final ChatManagerObserver chatManagerObserver = new ChatManagerObserver(true) {
        @Override
        protected void onNotification(String name, Object... userInfo) {
            if (name.equals(ChatManager.ChatDidReceiveTextMessageNotification)) {
                ChatMessage message = (ChatMessage) userInfo[0];
                ChatRoom chatRoom = (ChatRoom) userInfo[1];
                for (RoomMessageListener listener : roomMessageListeners) {
                    if (chatRoom instanceof PublicChatRoom) {
                        listener.onPublicRoomMessage((PublicChatRoom) chatRoom, message);
                    } else {
                        listener.onPrivateRoomMessage((PrivateChatRoom) chatRoom, message);
                    }
                }
            } else if (name.equals(ChatManager.ChatDidReceiveTypingStatusMessageNotification)) {
                ChatMessage message = (ChatMessage) userInfo[0];
                ChatRoom chatRoom = (ChatRoom) userInfo[1];
                TypingStatus typingStatus = message.getContent().getTypingStatus();
                for (RoomTypingStatusListener listener : roomTypingStatusListeners) {
                    if (chatRoom instanceof PublicChatRoom) {
                        listener.onPublicRoomTypingStatusReceived((PublicChatRoom) chatRoom, message.getSender(), typingStatus);
                    } else {
                        listener.onPrivateRoomTypingStatusReceived((PrivateChatRoom) chatRoom, message.getSender(), typingStatus);
                    }
                }
            } else if (name.equals(ChatManager.ChatRoomUnreadStatusDidChangeNotification)) {
                notifyUnreadRoomsCountChanged();
            }
        }
    };

    public static synchronized GetSocialChat getInstance() {
        if (instance == null) {
            instance = new GetSocialChat();
        }
        return instance;
    }

    private GetSocialChat() {
        ChatManager.getInstance().addObserver(chatManagerObserver);
    }

    /**
     * Chat is enabled once a user is signed in.
     */
    public boolean isEnabled() {
        return Session.getInstance().isUserInSession();
    }

    public int getUnreadPublicRoomsCount() {
        return ChatManager.getInstance().getCountUnreadPublicChatRooms();
    }

    public int getUnreadPrivateRoomsCount() {
        return ChatManager.getInstance().getCountUnreadPrivateChatRooms();
    }

    public void getPublicRoom(String name, OperationCallback<PublicChatRoom> callback) {
        PublicChatRoom chatRoom = ChatManager.getInstance().getPublicChatRoom(name);
        if (chatRoom == null) {
            chatRoom = ChatManager.getInstance().createPublicChatRoomWithName(name);
        }
        if (chatRoom == null) {
            callback.onFailure(new Exception("No user is signed in"));
            return;
        }
        ChatManager.getInstance().joinRoom(chatRoom, roomObserver(callback));
    }

    public void getPrivateRooms(final OperationCallback<List<PrivateChatRoom>> callback) {
        ChatManager.getInstance().discoverRooms(new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... results) {
                callback.onSuccess(ChatManager.getInstance().getPrivateChatRooms());
                notifyUnreadRoomsCountChanged();
            }

            @Override
            protected void onFailure(String errorMessage) {
                callback.onFailure(new Exception(errorMessage));
            }
        });
    }

    public void getPrivateRoom(User user, OperationCallback<PrivateChatRoom> callback) {
        PrivateChatRoom chatRoom = ChatManager.getInstance().getChatRoomForUser(user.getGuid());
        if (chatRoom == null) {
            chatRoom = ChatManager.getInstance().createPrivateChatRoomForUser(new InternalUser(
                    user.getGuid(), user.getDisplayName(), user.getAvatarUrl(), user.getAllIdentities()));
        }
        ChatManager.getInstance().joinRoom(chatRoom, roomObserver(callback));
    }

    public void getPrivateRoom(String provider, String uid, final OperationCallback<PrivateChatRoom> callback) {
        GetGuid getGuid = new GetGuid();
        getGuid.provider = provider;
        getGuid.id = uid;
        getGuid.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                String guid = ((GetGuid) operation).guid;
                if (guid == null) {
                    callback.onFailure(new Exception("No user with that identity"));
                    return;
                }
                UserHelper.getInternalUser(guid, new OperationCallback<InternalUser>() {
                    @Override
                    public void onSuccess(InternalUser user) {
                        getPrivateRoom(new User(user), callback);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            protected void onFailure(OperationBase operation) {
                callback.onFailure(new Exception("Could not look up the user"));
            }
        });
        OperationHandler.getInstance().execute(getGuid);
    }

    /**
     * @deprecated use {@link #addOnUnreadRoomsCountChangedListener}.
     */
    @Deprecated
    public void setOnUnreadConversationsCountChangedListener(OnUnreadConversationsCountChangedListener listener) {
        onUnreadConversationsCountChangedListener = listener;
    }

    public void addOnUnreadRoomsCountChangedListener(OnUnreadRoomsCountChangedListener listener) {
        onUnreadRoomsCountChangedListeners.add(listener);
    }

    public void addRoomMessageListener(RoomMessageListener listener) {
        roomMessageListeners.add(listener);
    }

    public void removeRoomMessageListener(RoomMessageListener listener) {
        roomMessageListeners.remove(listener);
    }

    public void addRoomTypingStatusListener(RoomTypingStatusListener listener) {
        roomTypingStatusListeners.add(listener);
    }

    private void notifyUnreadRoomsCountChanged() {
        int unreadPublicRoomsCount = getUnreadPublicRoomsCount();
        int unreadPrivateRoomsCount = getUnreadPrivateRoomsCount();
        for (OnUnreadRoomsCountChangedListener listener : onUnreadRoomsCountChangedListeners) {
            listener.onUnreadRoomsCountChanged(unreadPublicRoomsCount, unreadPrivateRoomsCount);
        }
        if (onUnreadConversationsCountChangedListener != null) {
            onUnreadConversationsCountChangedListener.onUnreadConversationsCountChanged(unreadPrivateRoomsCount);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends ChatRoom> ChatGeneralObserver roomObserver(final OperationCallback<T> callback) {
        return new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... results) {
                callback.onSuccess((T) results[0]);
            }

            @Override
            protected void onFailure(String errorMessage) {
                callback.onFailure(new Exception(errorMessage));
            }
        };
    }
}
