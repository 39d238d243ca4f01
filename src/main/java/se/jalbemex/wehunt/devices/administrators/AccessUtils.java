package se.jalbemex.wehunt.devices.administrators;

import AccessChecks.StringUtils;

/**
 * Access checks of the administrator screens.
 */
public final class AccessUtils {

    private AccessUtils() {
    }

    public static final class Access {

        private Access() {
        }

        /**
         * Whether the given user id (an owner or creator) is the signed-in user's; false when no
         * one is signed in.
         */
        public static boolean isCurrentUser(String userId) {
            return StringUtils.isCurrentUser(userId);
        }
    }
}
