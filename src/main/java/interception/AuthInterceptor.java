/*
 * Builds the Cookie header for API requests from AuthState. A signed-in user contributes the auth
 * cookie and ring; otherwise the guest's ring is used. The map passed in is never changed.
 */
package interception;

import java.util.HashMap;
import java.util.Map;

import auth.AuthState;

/**
 * Adds the session to API requests as the site's cookies: the signed-in user's auth cookie
 * ("boobs") and ring, or the guest's ring.
 */
public class AuthInterceptor {
    public final AuthState authState;

    public AuthInterceptor(AuthState authState) {
        this.authState = authState;
    }

    /**
     * Returns a copy of the headers with the Cookie header set, or without it when there is no
     * session.
     */
    public Map<String, String> intercept(Map<String, String> headers) {
        // The copy leaves the caller's map untouched. A Cookie already in it survives only when no
        // session cookie is built.
        Map<String, String> result = new HashMap<>(headers);
        StringBuilder cookie = new StringBuilder();
        AuthState.UserInfo user = authState.getUserInfo();
        String ring = null;
        if (user != null) {
            if (user.auth != null) {
                cookie.append("boobs=").append(user.auth);
            }
            ring = user.ring;
        } else {
            AuthState.Guest guest = authState.getGuest();
            if (guest != null) {
                ring = guest.ring;
            }
        }
        if (ring != null) {
            // The separator is added only after an auth cookie, e.g. a ring "r" on its own gives
            // "ring=r".
            cookie.append(cookie.length() > 0 ? "; " : "").append("ring=").append(ring);
        }
        if (cookie.length() > 0) {
            result.put("Cookie", cookie.toString());
        }
        return result;
    }
}
