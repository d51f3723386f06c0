package im.getsocial.sdk.chat;

public enum TypingStatus {
    NOT_TYPING(0), TYPING(1), UNKNOWN(-1);

    private final int value;

    TypingStatus(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }

    public static TypingStatus fromInt(int value) {
        for (TypingStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
