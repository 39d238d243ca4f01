package AccessChecks;

import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;

/**
 * String checks, and checks whether a user id is the signed-in user's. The one StringUtils of the
 * app (callers of utils.StringUtils and util.StringUtils use this class).
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * False when no user is signed in or the id is null.
     */
    public static boolean isCurrentUser(String userId) {
        User user = SecurityManager.defaultSecurityManager().getUser();
        return userId != null && user != null && userId.equals(user.getEntityId());
    }

    public static boolean isCurrentUserId(String userId) {
        return isCurrentUser(userId);
    }

    public static boolean isSignedInUser(String userId) {
        return isCurrentUser(userId);
    }
}
