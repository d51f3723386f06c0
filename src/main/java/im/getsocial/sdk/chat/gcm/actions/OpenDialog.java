/*
 * Notification action that opens the chat view for a room topic taken from the notification's
 * arguments, then shows it when performed.
 */
package im.getsocial.sdk.chat.gcm.actions;

import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.core.gcm.NotificationAction;

public class OpenDialog extends NotificationAction {

    private String roomTopic;

    public OpenDialog(String localUserId, String... data) {
        super(localUserId, data);
    }

    @Override
    protected void readArgs(String... args) {
        // Only the first argument is used as the topic; an empty argument list is rejected with an
        // IllegalArgumentException.
        if (args.length > 0) {
            roomTopic = args[0];
        } else {
            throw new IllegalArgumentException("Dialog ID expected.");
        }
    }

    @Override
    public void perform() {
        ChatViewBuilder.constructWithChatRoomTopic(roomTopic).show();
    }
}
