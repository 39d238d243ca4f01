// Replacement of Firebase's com.google.firebase.database.DatabaseReference for this build: a
// location in a database's tree. Writes (setValue, updateChildren with several paths where null
// deletes, removeValue) change the shared tree at once, raise the events of every listener they
// touch and then complete their listener and task on the main looper. push() makes Firebase's
// 20-character keys: the time in milliseconds, then random characters counted up within one
// millisecond, so keys sort in creation order.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Unlike the SDK class, it offers no getParent, getRoot, getDatabase, onDisconnect,
 * runTransaction, priority setters or removeValue(CompletionListener).
 */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandomChars = new int[12];
    private static long lastPushTime;

    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, Collections.unmodifiableList(new ArrayList<>(path)), QueryParams.DEFAULT);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        NodeOrder.validatePath(pathString, path.isEmpty());
        return new DatabaseReference(database, NodeOrder.join(path, NodeOrder.parsePath(pathString)));
    }

    @NonNull
    public DatabaseReference push() {
        return child(pushKey(System.currentTimeMillis()));
    }

    private static synchronized String pushKey(long now) {
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] timeChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeChars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now = now / 64;
        }
        StringBuilder key = new StringBuilder(20).append(timeChars);
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = RANDOM.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            lastRandomChars[i]++;
        }
        for (int i = 0; i < 12; i++) {
            key.append(PUSH_CHARS.charAt(lastRandomChars[i]));
        }
        return key.toString();
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return write(Collections.singletonMap(Collections.emptyList(), value), null);
    }

    public void setValue(@Nullable Object value, @Nullable CompletionListener listener) {
        write(Collections.singletonMap(Collections.emptyList(), value), listener);
    }

    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        return write(parseUpdate(update), null);
    }

    public void updateChildren(@NonNull Map<String, Object> update, @Nullable CompletionListener listener) {
        write(parseUpdate(update), listener);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    private Map<List<String>, Object> parseUpdate(Map<String, Object> update) {
        Map<List<String>, Object> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            NodeOrder.validatePath(entry.getKey(), false);
            List<String> relative = NodeOrder.parsePath(entry.getKey());
            for (List<String> other : parsed.keySet()) {
                if (NodeOrder.isPrefix(other, relative) || NodeOrder.isPrefix(relative, other)) {
                    List<String> ancestor = other.size() <= relative.size() ? other : relative;
                    List<String> descendant = ancestor == other ? relative : other;
                    throw new DatabaseException("Path '" + String.join("/", ancestor) + "' is an ancestor of '"
                            + String.join("/", descendant) + "' in an update.");
                }
            }
            parsed.put(relative, entry.getValue());
        }
        return parsed;
    }

    /**
     * Unlike the SDK, no server or rule can refuse a write here, so the listener always gets a
     * null error and the task always succeeds. A bad path or value shows up only as an exception
     * thrown from this call.
     */
    private Task<Void> write(Map<List<String>, Object> values, CompletionListener listener) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            throw new DatabaseException("Invalid write location: /" + String.join("/", path));
        }
        long now = System.currentTimeMillis();
        Map<List<String>, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> value : values.entrySet()) {
            nodes.put(NodeOrder.join(path, value.getKey()), ValueMapper.toNode(value.getValue(), now));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        database.write(nodes, () -> {
            if (listener != null) {
                listener.onComplete(null, this);
            }
            source.setResult(null);
        });
        return source.getTask();
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(database.url);
        try {
            for (String segment : path) {
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new DatabaseException("Failed to URLEncode key: " + path, e);
        }
        return url.toString();
    }
}
