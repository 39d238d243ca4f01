/*
 * Sends each Timber log call to a Firebase Realtime Database instead of printing it, since log
 * does not call the parent implementation. The database path logs/<date>/<deviceId> is fixed in
 * the constructor. Each call rewrites the device details node and then stores the entry under a
 * millisecond key that nextKey keeps unique.
 */
package se.jalbemex.wehunt.remoteLog;

import android.icu.text.SimpleDateFormat;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import se.jalbemex.wehunt.firebase.OagFunctions;

import timber.log.Timber;

public class TimberRemoteTree extends Timber.DebugTree {

    public DeviceDetails deviceDetails;
    public DatabaseReference logReference;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    public SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Computed once when the tree is created, so a tree kept alive past midnight keeps writing
     * under its creation day's node.
     */
    public String dateString = dateFormat.format(DateTime.now().getMillis());

    private long lastKeyMillis;

    public TimberRemoteTree(DeviceDetails deviceDetails) {
        this.deviceDetails = deviceDetails;
        FirebaseDatabase fdb = FirebaseDatabase.getInstance(OagFunctions.getRdbInstance());
        logReference = fdb.getReference("logs/" + dateString + "/" + deviceDetails.deviceId);
    }

    @Override
    public void log(int priority, String tag, @NotNull String message, Throwable t) {

        // The time now
        long nowInMillis = DateTime.now().getMillis();

        // Format time
        String now = timeFormat.format(nowInMillis);

        // Create log
        RemoteLog remoteLog = new RemoteLog(getPriorityName(priority), tag, message, t != null ? t.toString() : null, now);

        // Add device details
        HashMap<String, Object> deviceDetailsRef = new HashMap<>();
        deviceDetailsRef.put("deviceDetails", deviceDetails);
        // updateChildren touches only the deviceDetails child, so the timestamp-keyed entries
        // beside it are kept; it is rewritten on every log call.
        logReference.updateChildren(deviceDetailsRef);

        // Entries are keyed by epoch millis; a log in an already used millisecond is keyed one
        // millisecond past the last key so it does not replace the earlier entry.
        logReference.child(String.valueOf(nextKey(nowInMillis))).setValue(remoteLog);
    }

    /**
     * Synchronized so concurrent log calls never receive the same key. For example, with last key
     * 1000, a log at 1000 gets 1001, and a later log at 1005 gets 1005.
     */
    private synchronized long nextKey(long nowInMillis) {
        lastKeyMillis = Math.max(lastKeyMillis + 1, nowInMillis);
        return lastKeyMillis;
    }

    public final String getPriorityName(int priority) {
        // Priorities not matched below fall back to their number, so 42 becomes "42".
        String priorityName = String.valueOf(priority);
        switch (priority) {
            case Log.VERBOSE:
                priorityName = "VERBOSE";
                break;
            case Log.DEBUG:
                priorityName = "DEBUG";
                break;
            case Log.INFO:
                priorityName = "INFO";
                break;
            case Log.WARN:
                priorityName = "WARN";
                break;
            case Log.ERROR:
                priorityName = "ERROR";
                break;
            case Log.ASSERT:
                priorityName = "ASSERT";
                break;
        }
        return priorityName;
    }
}
