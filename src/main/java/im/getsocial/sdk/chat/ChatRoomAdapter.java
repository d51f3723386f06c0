/*
 * Backs a ListView of one room's messages and keeps only those with text content. getView fills a
 * ChatRow per message. Messages from others show avatar, sender name and time; tapping the avatar
 * opens GetSocial's avatar handler, and a long press goes to an optional ChatRoomAdapterListener.
 * The user's own messages show only the time. setMessages rebuilds the list through
 * handleTextMessage, which also accepts single new messages.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomAdapter extends BaseAdapter {

    private List<ChatMessage> messages = new ArrayList<ChatMessage>();
    /**
     * Optional; while it is null, long presses on an avatar are not consumed.
     */
    private ChatRoomAdapterListener chatRoomAdapterListener;
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    public ChatMessage getTextMessage(int position) {
        // Positions at or past the end, and messages without text, both give null instead of
        // throwing.
        if (position >= getCount()) {
            return null;
        }

        ChatMessage chatMessage = messages.get(position);
        if (chatMessage.getContent().hasText()) {
            return chatMessage;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRow row;

        if (convertView == null || convertView instanceof ChatStatusRow) {
            // A ChatStatusRow can't be reused as a ChatRow, so a new row is created
            row = new ChatRow(parent.getContext());
        } else {
            row = (ChatRow) convertView;
        }

        final ChatMessage msg = getItem(position);

        // Listeners are set only for others' messages; own messages get a null name on the date
        // line.
        if (!msg.wasSentByMe()) {
            row.setAvatar(msg.getSender().getAvatarUrl());
            row.setDate(msg.getSender().getDisplayName(), msg.getTimestamp().getTime());
            row.setAvatarClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A fresh User is built from the sender's guid, name, avatar and identities,
                    // so the handler gets its own object.
                    User user = new User(new InternalUser(
                            msg.getSender().getGuid(),
                            msg.getSender().getDisplayName(),
                            msg.getSender().getAvatarUrl(),
                            msg.getSender().getAllIdentities()));

                    GetSocial.getInstance().onUserAvatarClickIntent(user);
                }
            });

            row.setAvatarLongClickListener(new View.OnLongClickListener() {
                                               @Override
                                               public boolean onLongClick(View v) {
                                                   // Returning false when there is no listener lets the
                                                   // long press fall through to default handling.
                                                   if (chatRoomAdapterListener != null) {
                                                       User sender = msg.getSender();
                                                       chatRoomAdapterListener.avatarLongClicked(sender);
                                                       return true;
                                                   }
                                                   return false;
                                               }
                                           }

            );
        } else {
            row.setDate(null, msg.getTimestamp().getTime());
        }

        // The layout is switched for own versus others' messages before the content is set.
        row.updateMessageView(msg.wasSentByMe());
        row.setMessage(msg);

        return row;
    }

    public void setMessages(List<ChatMessage> messages) {
        // Clearing first makes this a full replacement, and non-text messages in the input are
        // dropped. Each added message calls notifyDataSetChanged, and it is called once more at
        // the end.
        this.messages.clear();

        for (ChatMessage message : messages) {
            if (message.getContent().hasText()) {
                this.handleTextMessage(message);
            }
        }

        notifyDataSetChanged();
    }

    public List<ChatMessage> getMessages() {
        return this.messages;
    }

    public void handleTextMessage(ChatMessage msg) {
        // Non-text messages, such as typing status or presence, are ignored.
        if (msg.getContent().hasText()) {
            messages.add(msg);
            notifyDataSetChanged();
        }
    }

    public ChatRoomAdapterListener getChatRoomAdapterListener() {
        return chatRoomAdapterListener;
    }

    public void setChatRoomAdapterListener(ChatRoomAdapterListener chatRoomAdapterListener) {
        this.chatRoomAdapterListener = chatRoomAdapterListener;
    }

    /**
     * Callback for long presses on another user's avatar; it receives that message's sender.
     */
    public interface ChatRoomAdapterListener {
        void avatarLongClicked(User sender);
    }

}
