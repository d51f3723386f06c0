/*
 * Stand-in for the core SDK's localisation: the English strings the chat module shows.
 */
package im.getsocial.sdk.core.strings;

public final class Localisation {
    private static final LanguageStrings english = new LanguageStrings();

    public static LanguageStrings getLanguageStrings() {
        return english;
    }

    public static class LanguageStrings {
        public String ChatListTitle = "Chats";
        public String ChatListPlaceholderTitle = "No chats yet";
        public String ChatListPlaceholderMessage = "Start a chat with someone you follow";
        public String ChatListBlockUser = "Block user";
        public String ChatInputFieldPlaceholder = "Type a message";
        public String ChatMessageUpdateGame = "This player needs to update the game to chat";
        public String NewChatToolTip = "Say hello to start the chat";
        public String ConnectionLostTitle = "No connection";
        public String ConnectionLostMessage = "Check your connection and try again";
        public String PullDownToRefresh = "Pull down to load older messages";
        public String ReleaseToRefresh = "Release to load older messages";
        public String InviteFriends = "Invite friends";
        public String ProfileSendChatMessageButton = "Start a chat";
        public String TimestampYesterday = "Yesterday";
        public String ChatViewTimestampYesterday = "Yesterday";
        public String UnsupportedMessageType = "Unsupported message type";
    }
}
