// Replacement of Firebase's com.google.firebase.database.DataSnapshot for this build: an immutable
// copy of the data at a location (of what a query yields there), read as plain Java values, as a
// class (through its setters and public fields) or child by child in the query's order.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the SDK class, it offers no exists(), hasChildren(), getPriority() or
 * GenericTypeIndicator form of getValue.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final QueryParams order;

    DataSnapshot(DatabaseReference ref, Object node, QueryParams order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        return new DataSnapshot(ref.child(path), NodeOrder.getAt(node, NodeOrder.parsePath(path)), QueryParams.DEFAULT);
    }

    public boolean hasChild(@NonNull String path) {
        NodeOrder.validatePath(path, false);
        return NodeOrder.getAt(node, NodeOrder.parsePath(path)) != null;
    }

    @Nullable
    public Object getValue() {
        return ValueMapper.toJava(node);
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return ValueMapper.convert(ValueMapper.toJava(node), valueType);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    @NonNull
    public DatabaseReference getRef() {
        return ref;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                children.add(new AbstractMap.SimpleImmutableEntry<>(child.getKey(), child.getValue()));
            }
        }
        children.sort(order.entryOrder());
        List<DataSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            snapshots.add(new DataSnapshot(ref.child(child.getKey()), child.getValue(), QueryParams.DEFAULT));
        }
        return snapshots;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
