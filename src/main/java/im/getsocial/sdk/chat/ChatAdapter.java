/*
 * Feeds a ListView of private chat rooms, one ChatListRow per room, starting from the rooms
 * ChatManager holds when the adapter is built. getView fills each row with the other participant's
 * name, avatar and presence, the last text message and its time, and a background colour from the
 * SDK configuration that depends on the unread flag. getView stores the room as the row's tag.
 * onClick, which the adapter registers as each new row's avatar listener, reads that tag to find
 * the room and passes its other participant to GetSocial's avatar click handler.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.PresenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

    private List<PrivateChatRoom> chatRooms = new ArrayList<PrivateChatRoom>();
    /**
     * Presence keyed by user guid; a user missing from the map is shown as offline.
     */
    private Map<String, PresenceType> presences = new HashMap<>();

    public ChatAdapter() {
        // The rooms are copied into the adapter's own list, so it is separate from the manager's
        // list.
        if (ChatManager.getInstance().getPrivateChatRooms().size() > 0) {
            chatRooms.addAll(ChatManager.getInstance().getPrivateChatRooms());
        }
    }

    @Override
    public int getCount() {
        return chatRooms.size();
    }

    @Override
    public ChatRoom getItem(int position) {
        return chatRooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatListRow row;
        if (convertView == null) {
            row = new ChatListRow(parent.getContext());
            // Only new rows get the listener; a recycled row still has the one set when it was
            // created.
            row.setAvatarClickListener(this);
        } else {
            row = (ChatListRow) convertView;
        }
        ChatRoom chatRoom = getItem(position);
        // onClick reads this tag back to find which room's avatar was tapped.
        row.setTag(chatRoom);
        ChatMessage chatMessage = chatRoom.getLastMessage();

        if (chatRoom instanceof PrivateChatRoom) {
            PrivateChatRoom privateChatRoom = (PrivateChatRoom) chatRoom;
            row.setUsername(privateChatRoom.getOtherParticipant().getDisplayName());
            row.setAvatar(privateChatRoom.getOtherParticipant().getAvatarUrl());
            PresenceType presenceStatus = PresenceType.OFFLINE;
            if (presences.containsKey(privateChatRoom.getOtherParticipant().getGuid())) {
                presenceStatus = presences.get(privateChatRoom.getOtherParticipant().getGuid());
            }
            row.setPresence(presenceStatus);

            if (chatMessage != null && chatMessage.getContent().hasText()) {
                row.setDate(chatMessage.getTimestamp().getTime());
                row.setLastMessage(chatMessage.getContent().getText());
            } else {
                // Overwriting both fields stops a recycled row from keeping the text and date of
                // the room it showed before.
                row.setDate(-1);
                row.setLastMessage("");
            }
        } else if (chatRoom instanceof PublicChatRoom) {
            PublicChatRoom publicChatRoom = (PublicChatRoom) chatRoom;
            row.setUsername(publicChatRoom.getName());
            if (chatMessage != null && chatMessage.getContent().hasText()) {
                row.setDate(chatMessage.getTimestamp().getTime());
                row.setLastMessage(chatMessage.getContent().getText());
            }
        }

        row.setBackgroundColor(
                chatRoom.isUnread() ?
                        GetSocial.getConfiguration().getColor("notification-list-item.bg-color-unread")
                        : GetSocial.getConfiguration().getColor("notification-list-item.bg-color-read"));
        return row;
    }

    @Override
    public void onClick(View v) {
        if (isClickedOnAvatarView(v)) {
            ChatListRow row = (ChatListRow) v.getParent();

            // The cast holds because the tag set in getView is a room from this adapter's list of
            // private rooms.
            PrivateChatRoom room = (PrivateChatRoom) row.getTag();

            User sender = room.getOtherParticipant();
            GetSocial.getInstance().onUserAvatarClickIntent(sender);
        }
    }

    public List<PrivateChatRoom> getChatRooms() {
        return this.chatRooms;
    }

    /**
     * A non-null list is kept by reference, not copied, so later changes by the caller reach the
     * adapter. Null empties the current list in place instead.
     */
    public void setChatRooms(List<PrivateChatRoom> chatRooms) {
        if (chatRooms == null) {
            this.chatRooms.clear();
        } else {
            this.chatRooms = chatRooms;
        }
        notifyDataSetChanged();
    }

    public Map<String, PresenceType> getPresences() {
        return this.presences;
    }

    /**
     * Follows the same rules as setChatRooms: a given map is kept by reference, and null clears
     * the current map.
     */
    public void setPresences(Map<String, PresenceType> presences) {
        if (presences == null) {
            this.presences.clear();
        } else {
            this.presences = presences;
        }
        notifyDataSetChanged();
    }

    private boolean isClickedOnAvatarView(View view) {
        // True only for an AvatarView whose direct parent is a ChatListRow, which onClick relies
        // on when it casts the parent.
        if (view instanceof AvatarView && view.getParent() != null && view.getParent() instanceof ChatListRow) {
            return true;
        }
        return false;
    }

}
