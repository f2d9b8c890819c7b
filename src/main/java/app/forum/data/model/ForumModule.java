package app.forum.data.model;

import java.util.Map;

/**
 * A forum module: its id, the server's config and the signed-in user.
 */
public class ForumModule {
    public long moduleId;
    // The server's get_config reply; null until loaded.
    public Map<String, Object> config;
    // Null while signed out.
    public User user;

    public static class User {
        public String userName;
        public String userId;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return flag("guest_search");
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isMessagesEnabled() {
        return flag("messages");
    }

    public boolean isConversationsEnabled() {
        return flag("conversations");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }

    private boolean flag(String name) {
        return config != null && Boolean.TRUE.equals(config.get(name));
    }
}
