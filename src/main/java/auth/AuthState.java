/*
 * Declares the session contract the rest of the app reads through. Signed-in state follows from
 * getUserInfo, while the ring alone describes a guest, so a ring can exist with or without a user.
 */
package auth;

/**
 * The signed-in user's session (auth cookie and ring), or the guest's ring, and this install's
 * device id. Login, logout and a ring change are announced with local broadcasts.
 */
public interface AuthState {
    /**
     * Session values of a signed-in user, distinct from data.UserInfo, which ApiClient parses from
     * the API.
     */
    class UserInfo {
        public String auth;
        public String ring;

        public UserInfo(String auth, String ring) {
            this.auth = auth;
            this.ring = ring;
        }
    }

    class Guest {
        public String ring;

        public Guest(String ring) {
            this.ring = ring;
        }
    }

    /**
     * Null when signed out.
     */
    UserInfo getUserInfo();

    /**
     * Null when no ring is known.
     */
    Guest getGuest();

    /**
     * Null until the signed-in user's id is known.
     */
    Long getUserId();

    String getUserName();

    String getDeviceId();

    boolean isSignedIn();

    void saveSession(String auth, String ring);

    void setUserId(long id);

    void setUserLogin(String login);

    void logout();
}
