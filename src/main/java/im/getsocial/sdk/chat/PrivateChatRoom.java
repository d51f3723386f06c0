package im.getsocial.sdk.chat;

import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;

public class PrivateChatRoom extends ChatRoom {

    protected PrivateChatRoom(List<InternalUser> participants, String topic) {
        super(participants, topic);
    }

    public User getOtherParticipant() {
        return getOtherParticipants().get(0);
    }
}
