/*
 * Wraps the backend join code endpoints and keeps the results in a static cache keyed by group id.
 * claimJoinCode redeems a code and reports the group id. createJoinCode, loadJoinCode and
 * deleteJoinCode maintain a group's code. Each request goes through PostJSONAsyncTask with a
 * lambda, and that lambda decides success or error from the returned JSONObject. After each cache
 * change, JOINCODE_UPDATED_NOTIFICATION is posted with the group id, so views can re-read the
 * cache through getCachedJoinCodeLinkForGroup.
 */
package se.jalbemex.wehunt.joincode;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.ConcurrentHashMap;

import net.wotonomy.foundation.NSNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.PostJSONAsyncTask;

public class JoinCodeHandler {

    public interface ClaimJoinCodeCallback {
        void success(String groupId);
        void error();
    }

    public interface GenerateJoinCodeCallback {
        void success(JSONObject joinCodeResponse);
        void error();
    }

    /**
     * Maps a group id to the last JSONObject returned for it by createJoinCode or loadJoinCode.
     * deleteJoinCode removes the entry.
     */
    public static ConcurrentHashMap<String, JSONObject> joinCodeCache = new ConcurrentHashMap<>();
    public static String JOINCODE_UPDATED_NOTIFICATION = "JoinCodeHandler_JoinCodeUpdatedNotification";

    public static void refreshSecurityUser() {
        com.briririx.connect.security.SecurityManager.defaultSecurityManager().refreshSignedInUser();
    }

    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * A claim succeeds only when the response is non-null and "success" is true. If "success" is
     * missing, a JSONException is thrown, and the outer catch reports an error without showing the
     * dialog.
     */
    public static void claimJoinCode(Context context, String joinCode, ClaimJoinCodeCallback callback) {
        PostJSONAsyncTask task = new PostJSONAsyncTask((jsonObject, responseCode) -> {

                try {
                    if (jsonObject != null && jsonObject.getBoolean("success")) {

                        String groupId = null;

                        // A missing "groupId" throws inside this try. groupId then stays null, and
                        // success is still reported with null.
                        try {
                            if (jsonObject.getString("groupId") != null) {
                                groupId = jsonObject.getString("groupId");
                                NSNotificationCenter.defaultCenter().postNotification("ZoomToPendingGroup", groupId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Refreshes the signed-in user one second later on the main looper. The
                        // callback below runs first.
                        new Handler(Looper.getMainLooper()).postDelayed(JoinCodeHandler::refreshSecurityUser, 1000);

                        if(callback != null) {
                            callback.success(groupId);
                        }

                        return;
                    }


                    // The dialog needs a context that can host windows. When that context is gone,
                    // show throws BadTokenException, which is ignored, and error is still
                    // reported.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.join_code_invalid);
                    builder.setMessage(context.getResources().getString(R.string.join_code_not_accepted))
                            .setCancelable(false)
                            .setPositiveButton(context.getResources().getString(R.string.close), JoinCodeHandler::cancelDialog);

                    AlertDialog alert = builder.create();
                    try {
                        alert.show();

                    } catch (WindowManager.BadTokenException e) {
                    }

                    if(callback != null) {
                        callback.error();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.error();
                    }
                }
        });

        task.execute("https://rpc.backend.example/joincode/claim.php?code=" + Uri.encode(joinCode));
    }

    public static JSONObject getCachedJoinCode(String groupId) {
        return joinCodeCache.get(groupId);
    }

    public static String getCachedJoinCodeLinkForGroup(String groupId) {


        JSONObject joinCode = getCachedJoinCode(groupId);

        if (joinCode != null && joinCode.has("link")) {
            try {
                return joinCode.getString("link");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The response object itself is passed to success. The cache write and the notification come
     * after success and inside the callback check. So a listener reading the cache from success
     * sees the old value, and a call with no callback leaves the cache unchanged. An exception
     * thrown in success is swallowed, and error is then called as well.
     */
    public static void createJoinCode(String groupId, String customJoinCode, GenerateJoinCodeCallback callback) {
        PostJSONAsyncTask task = new PostJSONAsyncTask((joinCode, responseCode) -> {
                if (joinCode != null) {

                    try {
                        if(callback != null) {
                            callback.success(joinCode);

                            if(groupId != null) {
                                joinCodeCache.put(groupId, joinCode);
                            }

                            NSNotificationCenter.defaultCenter().postNotification(JOINCODE_UPDATED_NOTIFICATION, groupId);
                            return;
                        }
                    } catch (Exception e) {

                    }
                }

                if(callback != null) {
                    callback.error();
                }
        });

        // Only the custom code is URL-encoded. For example, group "12_LLGroup" with code "AB 1"
        // gives "...create=true&groupid=12_LLGroup&code=AB%201".
        String URL = "https://rpc.backend.example/joincode/generate.php?create=true";

        if(groupId != null) {
            URL += "&groupid=" + groupId;
        }

        if(customJoinCode != null) {
            URL += "&code=" + Uri.encode(customJoinCode);
        }

        task.execute(URL);
    }

    /**
     * Any non-null response counts as a successful delete. The cache entry is dropped and the
     * notification posted before the callback runs.
     */
    public static void deleteJoinCode(String groupId, GenerateJoinCodeCallback callback) {
        if (groupId == null) {
            callback.error();
            return;
        }

        PostJSONAsyncTask task = new PostJSONAsyncTask((joinCode, responseCode) -> {
                if (joinCode != null) {

                    try {
                        joinCodeCache.remove(groupId);
                        NSNotificationCenter.defaultCenter().postNotification(JOINCODE_UPDATED_NOTIFICATION, groupId);

                        if(callback != null) {
                            callback.success(joinCode);
                        }

                        return;
                    }
                    catch (Exception e) {

                    }
                }

                if(callback != null) {
                    callback.error();
                }
        });

        task.execute("https://rpc.backend.example/joincode/generate.php?delete=true&groupid=" + groupId);
    }

    /**
     * With load false, the code is fetched from the backend, and the response overwrites the
     * cached entry for the group before success is called.
     */
    public static void loadJoinCode(String groupId, boolean load, GenerateJoinCodeCallback callback) {
        if (groupId == null) {
            callback.error();
            return;
        }

        // Answer from the cache only, without a request
        if(load) {
            JSONObject joinCode = getCachedJoinCode(groupId);

            if(joinCode != null) {
                callback.success(joinCode);
                return;
            }
            else {
                callback.error();
                return;
            }
        }


        PostJSONAsyncTask task = new PostJSONAsyncTask((joinCode, responseCode) -> {
                if (joinCode != null) {

                    try {
                        joinCodeCache.put(groupId, joinCode);
                        NSNotificationCenter.defaultCenter().postNotification(JOINCODE_UPDATED_NOTIFICATION, groupId);

                        if(callback != null) {
                            callback.success(joinCode);
                        }

                        return;
                    }
                    catch (Exception e) {
                    }
                }

                if(callback != null) {
                    callback.error();
                }
        });

        task.execute("https://rpc.backend.example/joincode/generate.php?&groupid=" + groupId);
    }
}
