/*
 * Stand-in for the core SDK's base entity (the SDK's core can't be had): anything with a guid.
 */
package im.getsocial.sdk.core.resources.entities;

public class CoreEntity {
    private final String guid;

    public CoreEntity(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }
}
