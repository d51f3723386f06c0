/*
 * Singleton bridge that exposes chat operations to a Unity layer by forwarding each call to the
 * GetSocialChat instance captured at construction. The enabled flag and unread counts are returned
 * directly on the calling thread. Room lookups and listener registrations are posted through
 * runOnUiThread from the base class, so they run after the method returns. Room lookup results
 * reach the caller only through the supplied callbacks.
 */
package im.getsocial.sdk.chat.unity;

import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.chat.PrivateChatRoom;
import im.getsocial.sdk.chat.PublicChatRoom;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.unity.UnityBridgeBase;
import im.getsocial.sdk.core.util.UserHelper;

import java.util.List;

public class GetSocialChatUnityBridge extends UnityBridgeBase {

    /**
     * Created eagerly when the class loads, so the chat instance is fetched once and every caller
     * shares this bridge.
     */
    private static GetSocialChatUnityBridge instance = new GetSocialChatUnityBridge();

    private GetSocialChat getSocialChat;

    private GetSocialChatUnityBridge() {
        this.getSocialChat = GetSocialChat.getInstance();
    }

    public static GetSocialChatUnityBridge getInstance() {
        return instance;
    }


    public boolean isEnabled() {
        return this.getSocialChat.isEnabled();
    }

    /**
     * Counts are read synchronously from the chat instance without posting to the UI thread.
     */
    public int getUnreadPublicRoomsCount() {
        return this.getSocialChat.getUnreadPublicRoomsCount();
    }

    public int getUnreadPrivateRoomsCount() {
        return this.getSocialChat.getUnreadPrivateRoomsCount();
    }

    public void getPublicRoom(final String topic, final OperationCallback<PublicChatRoom> callback) {
        // The lookup runs later on the UI thread, and its result or failure arrives only through
        // the callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialChat.getPublicRoom(topic, callback);
            }
        });

    }

    public void getAllPrivateRooms(final OperationCallback<List<PrivateChatRoom>> callback) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialChat.getPrivateRooms(callback);
            }
        });
    }

    /**
     * Resolves the guid to an internal user first, then wraps that user in a User to request the
     * private room, so two asynchronous steps chain inside one UI-thread task.
     */
    public void getPrivateRoom(final String guid, final OperationCallback<PrivateChatRoom> callback) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserHelper.getInternalUser(guid, new OperationCallback<InternalUser>() {
                    @Override
                    public void onSuccess(InternalUser result) {
                        getSocialChat.getPrivateRoom(new User(result), callback);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // A failed user lookup goes to the same callback, so the caller sees one
                        // failure path for both steps.
                        callback.onFailure(exception);
                    }
                });
            }
        });

    }

    public void getPrivateRoom(final String provider, final String uid, final OperationCallback<PrivateChatRoom> callback) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialChat.getPrivateRoom(provider, uid, callback);
            }
        });
    }

    /**
     * Deprecated counterpart of setOnUnreadRoomsCountChangedListener that forwards to the
     * conversation-count listener setter.
     */
    @Deprecated
    public void setOnUnreadConversationsCountChangeListener(final GetSocialChat.OnUnreadConversationsCountChangedListener listener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialChat.setOnUnreadConversationsCountChangedListener(listener);
            }
        });
    }

    /**
     * Forwards to addOnUnreadRoomsCountChangedListener on the UI thread, so the registration
     * happens only after this method returns.
     */
    public void setOnUnreadRoomsCountChangedListener(final GetSocialChat.OnUnreadRoomsCountChangedListener listener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialChat.addOnUnreadRoomsCountChangedListener(listener);
            }
        });
    }

    /**
     * Registered through addRoomMessageListener, deferred to the UI thread like the other
     * listeners.
     */
    public void setRoomMessageListener(final GetSocialChat.RoomMessageListener listener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialChat.addRoomMessageListener(listener);
            }
        });
    }

    /**
     * The typing status listener is registered in the same deferred way.
     */
    public void setTypingStatusListener(final GetSocialChat.RoomTypingStatusListener listener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialChat.addRoomTypingStatusListener(listener);
            }
        });
    }
}
