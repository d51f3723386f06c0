/*
 * Holds a chat message's payload in a string-keyed map, which one of the factories fills with
 * text, a typing status with its timeout, or a presence. When their key is absent, getters return
 * a default: an empty string, UNKNOWN or 0. getContentTypeAsString names the kind for the JSON
 * type field, checking text first, then typing status, then presence.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.core.resources.PresenceType;

import java.util.HashMap;
import java.util.Map;

public class ChatMessageContent {
	private static final String KEY_PRESENCE_TYPE = "KEY_PRESENCE_TYPE";
	private static final String KEY_TYPING_STATUS = "KEY_TYPING_STATUS";
	private static final String KEY_TYPING_STATUS_TIMEOUT = "KEY_TYPING_STATUS_TIMEOUT";
	private static final String KEY_TEXT = "KEY_TEXT";

	/**
	 * Keys are the KEY_ constants; enum values are stored as ints and turned back through fromInt
	 * when read.
	 */
	private Map<String, Object> rawContent;

	private static final String JSON_ATTRIBUTE_VALUE_TYPE_PRESENCE = "presence";
	private static final String JSON_ATTRIBUTE_VALUE_TYPE_TYPING_STATUS = "status";
	private static final String JSON_ATTRIBUTE_VALUE_TYPE_TEXT = "text";

	public static ChatMessageContent createWithText(String text) {
        if (text == null) {
            // Rejecting null keeps hasText true for every content this factory makes.
            throw new IllegalArgumentException("Text cannot be null");
        }

		ChatMessageContent chatMessageContent = new ChatMessageContent();
		chatMessageContent.rawContent.put(KEY_TEXT, text);
		return chatMessageContent;
	}


	public String getText() {
		if (rawContent.get(KEY_TEXT) != null) {
			return (String) rawContent.get(KEY_TEXT);
		}
		return "";
	}

	public boolean hasText() {
		if (rawContent.get(KEY_TEXT) != null) {
			return true;
		}
		return false;
	}

	protected static ChatMessageContent createWithTypingStatus(TypingStatus typingStatus, int typingStatusTimeout) {
		ChatMessageContent chatMessageContent = new ChatMessageContent();
		chatMessageContent.rawContent.put(KEY_TYPING_STATUS, typingStatus.getIntValue());
		chatMessageContent.rawContent.put(KEY_TYPING_STATUS_TIMEOUT, typingStatusTimeout);
		return chatMessageContent;
	}

	protected static ChatMessageContent createWithPresenceType(PresenceType presenceType) {
		ChatMessageContent chatMessageContent = new ChatMessageContent();
		chatMessageContent.rawContent.put(KEY_PRESENCE_TYPE, presenceType.getIntValue());
		return chatMessageContent;
	}

	protected void setText(String text) {
		rawContent.put(KEY_TEXT, text);
	}

	protected boolean hasTypingStatus() {
		if (rawContent.get(KEY_TYPING_STATUS) != null) {
			return true;
		}
		return false;
	}

	public TypingStatus getTypingStatus() {
		// Both the status and its timeout must be present; a map holding only the status gives
		// UNKNOWN.
		if (rawContent.get(KEY_TYPING_STATUS) != null && rawContent.get(KEY_TYPING_STATUS_TIMEOUT) != null) {
			return TypingStatus.fromInt((Integer) rawContent.get(KEY_TYPING_STATUS));
		}
		return TypingStatus.UNKNOWN;
	}

	protected int getTypingStatusTimeout() {
		if (rawContent.get(KEY_TYPING_STATUS_TIMEOUT) != null) {
			// The unboxing cast relies on the factory storing an int under this key.
			return (Integer) rawContent.get(KEY_TYPING_STATUS_TIMEOUT);
		}
		return 0;
	}

	protected boolean hasPresenceStatus() {
		if (rawContent.get(KEY_PRESENCE_TYPE) != null) {
			return true;
		}
		return false;
	}

	protected PresenceType getPresenceStatus() {
		if (rawContent.get(KEY_PRESENCE_TYPE) != null) {
			return PresenceType.fromInt((Integer) rawContent.get(KEY_PRESENCE_TYPE));
		}
		return PresenceType.UNKNOWN;
	}

	protected String getContentTypeAsString() {
		// Checked in this order, so content holding both text and a typing status reports text.
		if (hasText()) {
			return JSON_ATTRIBUTE_VALUE_TYPE_TEXT;
		} else if (hasTypingStatus()) {
			return JSON_ATTRIBUTE_VALUE_TYPE_TYPING_STATUS;
		} else if (hasPresenceStatus()) {
			return JSON_ATTRIBUTE_VALUE_TYPE_PRESENCE;
		}
		// Empty content, such as from the public constructor, has no type name.
		return "";
	}

	/**
	 * Starts empty; setText or the factories fill it.
	 */
	public ChatMessageContent() {
        rawContent = new HashMap<>();
	}
}
