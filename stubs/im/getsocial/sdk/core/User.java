/*
 * Stand-in for the core SDK's public user: a view of an InternalUser.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.Map;

public class User {
    private final InternalUser user;

    public User(InternalUser user) {
        this.user = user;
    }

    public String getGuid() {
        return user.getGuid();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    public String getAvatarUrl() {
        return user.getAvatarUrl();
    }

    public Map<String, String> getAllIdentities() {
        return user.getIdentities();
    }
}
