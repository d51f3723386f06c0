/*
 * Stand-in for the core SDK's session: holds the signed-in user.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class Session {
    private static final Session instance = new Session();
    private volatile Entity user;

    public static Session getInstance() {
        return instance;
    }

    public Entity get(Entity.Type type) {
        return user;
    }

    public boolean isUserInSession() {
        return user != null;
    }

    void setUser(InternalUser internalUser) {
        user = new Entity(internalUser);
    }

    public static class Entity {
        public enum Type {
            USER
        }

        private final CoreEntity resource;

        Entity(CoreEntity resource) {
            this.resource = resource;
        }

        public String getGuid() {
            return resource.getGuid();
        }

        public CoreEntity getResource() {
            return resource;
        }
    }
}
