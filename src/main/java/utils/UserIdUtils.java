package utils;

import AccessChecks.StringUtils;

/**
 * Whether a user id is the signed-in user's.
 */
public final class UserIdUtils {

    private UserIdUtils() {
    }

    public static boolean isCurrentUser(String userId) {
        return StringUtils.isCurrentUser(userId);
    }
}
