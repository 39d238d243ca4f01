/*
 * Keeps a process-wide list of incoming deep links until a screen consumes them. It also parses
 * join paths and opens paths on the link host in an external viewer. registerLink appends a link
 * and announces it with PENDING_DEEP_LINK_NOTIFICATION. Handlers then read getLinks, parse the
 * link with one of the two pattern methods, and call consume.
 */
package se.jalbemex.wehunt.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wotonomy.foundation.NSNotificationCenter;

public class DynamicLinkManager {

    public CopyOnWriteArrayList<Uri> links = new CopyOnWriteArrayList<>();
    public static String PENDING_DEEP_LINK_NOTIFICATION = "DynamicLinkManager_pendingDeepLinkNotification";
    public static DynamicLinkManager instance = null;

    /**
     * Creates the shared instance on first call, and returns that same instance afterwards.
     */
    public static DynamicLinkManager sharedInstance() {
        if(instance == null) {
            instance = new DynamicLinkManager();
        }

        return instance;
    }

    public void registerLink(Uri link) {
        links.add(link);
        NSNotificationCenter.defaultCenter().postNotification(PENDING_DEEP_LINK_NOTIFICATION, link);
    }

    public CopyOnWriteArrayList<Uri> getLinks() {
        return links;
    }

    /**
     * Removes the first entry equal to the given Uri. A link registered twice needs two calls.
     */
    public void consume(Uri link) {
        links.remove(link);
    }

    /**
     * Matches the whole path. For example, "/join/123_LLGroup" gives "123_LLGroup", while
     * "/join/123_LLGroup/x" gives null.
     */
    public String getGroupIdFromDeepLink(Uri link) {
        Pattern pattern =  Pattern.compile("^\\/join\\/([0-9]+_LLGroup)$");
        Matcher matcher = pattern.matcher(link.getPath());

        if(matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Accepts only uppercase letters and digits. "/join/AB12" gives "AB12", "/join/ab12" gives
     * null, and "/join/123_LLGroup" gives null because of the underscore.
     */
    public String getJoinCodeFromDeepLink(Uri link) {
        Pattern pattern =  Pattern.compile("^\\/join\\/([A-Z0-9]+)$");
        Matcher matcher = pattern.matcher(link.getPath());

        if(matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * The path is appended to the host as given. Any failure to start a viewer is recorded to
     * Crashlytics instead of being thrown.
     */
    public void openLink(Context context, String path) {

        try {
            String url = "https://link.backend.example/" + path;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
