/*
 * Builds slash-separated database paths for chat messages: under users/ for a user's chat or one
 * message in it, and under groups/ for a group's chat.
 */
package se.jalbemex.wehunt.firebase;

public class Chat {
    public static String chatPathForUser(String userId) {
        return "users/" + userId + "/chatMessages/";
    }

    public static String chatPath(String groupId) {
        return "groups/" + groupId + "/chatMessages/";
    }

    /**
     * Example: chatPath("c1", "m1") gives "users/c1/chatMessages/m1/".
     */
    public static String chatPath(String chatId, String messageId) {
        return "users/" + chatId + "/chatMessages/" + messageId + "/";
    }
}
