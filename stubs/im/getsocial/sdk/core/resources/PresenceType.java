/*
 * Stand-in for the core SDK's presence type; the int values are the ones the chat server
 * stand-in sends.
 */
package im.getsocial.sdk.core.resources;

public enum PresenceType {
    OFFLINE(0), ONLINE(1), UNKNOWN(-1);

    private final int value;

    PresenceType(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }

    public static PresenceType fromInt(int value) {
        for (PresenceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
