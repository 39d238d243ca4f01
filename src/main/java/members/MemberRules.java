package members;

import utils.UserIdUtils;

/**
 * Rules for the member lists of a hunt.
 */
public final class MemberRules {

    private MemberRules() {
    }

    /**
     * The signed-in user cannot remove themselves from the list (they leave the hunt instead).
     */
    public static boolean isNonRemovable(String userId) {
        return UserIdUtils.isCurrentUser(userId);
    }
}
