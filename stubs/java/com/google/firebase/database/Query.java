// Replacement of Firebase's com.google.firebase.database.Query for this build: a location with an
// order (key, priority or a child path), a range (startAt, startAfter; the key overloads break
// ties) and a limit, on which value and child listeners are added and removed. Events reach the
// listeners on the main looper.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final QueryParams params;

    Query(FirebaseDatabase database, List<String> path, QueryParams params) {
        this.database = database;
        this.path = path;
        this.params = params;
    }

    private Query with(QueryParams newParams) {
        return new Query(database, path, newParams);
    }

    private RealtimeTree tree() {
        return database.treeFor(path);
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        if (path.equals("$key") || path.equals(".key") || path.equals("$value") || path.equals(".value")
                || path.equals("$priority") || path.equals(".priority")) {
            throw new IllegalArgumentException("Can't use '" + path + "' as path, please use orderByKey(), "
                    + "orderByValue() or orderByPriority() instead!");
        }
        NodeOrder.validatePath(path, false);
        return with(params.withOrder(QueryParams.BY_CHILD, NodeOrder.parsePath(path)));
    }

    @NonNull
    public Query orderByKey() {
        return with(params.withOrder(QueryParams.BY_KEY, null));
    }

    @NonNull
    public Query startAt(double value) {
        return startAt(value, null);
    }

    @NonNull
    public Query startAt(double value, @Nullable String key) {
        return with(params.withStart(new QueryParams.Bound(value, key, -1, false)));
    }

    @NonNull
    public Query startAfter(double value) {
        return startAfter(value, null);
    }

    @NonNull
    public Query startAfter(double value, @Nullable String key) {
        return with(params.withStart(new QueryParams.Bound(value, key, 1, true)));
    }

    @NonNull
    public Query limitToLast(int limit) {
        return with(params.withLimit(limit, true));
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        RealtimeTree tree = tree();
        tree.add(tree.new Registration(this, listener, null, false));
        return listener;
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        RealtimeTree tree = tree();
        tree.add(tree.new Registration(this, null, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        RealtimeTree tree = tree();
        tree.add(tree.new Registration(this, listener, null, true));
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        tree().remove(this, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        tree().remove(this, listener);
    }

    /**
     * The data as it is now, as a completed task.
     */
    @NonNull
    public Task<DataSnapshot> get() {
        // The task is completed at once from the in-memory tree, even after goOffline, whereas
        // Firebase's get() asks its server for the data while it is connected.
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        RealtimeTree tree = tree();
        Object value;
        synchronized (RealtimeTree.LOCK) {
            Object node = tree.read(path);
            value = tree.new Registration(this, null, null, true).valueOf(node);
        }
        source.setResult(new DataSnapshot(getRef(), value, params));
        return source.getTask();
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }
}
