package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;

public class PublicChatRoom extends ChatRoom {

    private String name;

    protected PublicChatRoom(List<InternalUser> participants, String name, String topic) {
        super(participants, topic);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isCanSubscribe() {
        return true;
    }

    public boolean isSubscribed() {
        return ChatManager.getInstance().hasSubscribedChatRoom(this);
    }

    public void subscribe(final OperationVoidCallback callback) {
        ChatManager.getInstance().joinRoom(this, voidObserver(callback));
    }

    public void unsubscribe(final OperationVoidCallback callback) {
        ChatManager.getInstance().leaveRoom(this, voidObserver(callback));
    }

    private static ChatGeneralObserver voidObserver(final OperationVoidCallback callback) {
        return new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... results) {
                callback.onSuccess();
            }

            @Override
            protected void onFailure(String errorMessage) {
                callback.onFailure(new Exception(errorMessage));
            }
        };
    }
}
