// Part of the replacement of Firebase's Realtime Database for this build: paths, keys and the
// ordering rules of the tree (keys that parse as 32-bit integers first, in numeric order, then the
// others as strings; values null < false < true < numbers < strings < objects).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class NodeOrder {
    private static final Pattern INT_KEY = Pattern.compile("-?\\d{1,10}");
    private static final Pattern INVALID_PATH = Pattern.compile("[\\[\\]\\.#$]");
    private static final Pattern INVALID_KEY = Pattern.compile("[\\[\\]\\.#$/\\u0000-\\u001F\\u007F]");

    static final Comparator<String> KEYS = NodeOrder::compareKeys;

    private NodeOrder() {
    }

    static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches()) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    static int compareKeys(String a, String b) {
        if (a.equals(b)) {
            return 0;
        }
        Integer intA = intKey(a);
        Integer intB = intKey(b);
        if (intA != null && intB != null) {
            int c = Integer.compare(intA, intB);
            return c != 0 ? c : Integer.compare(a.length(), b.length());
        }
        if (intA != null) {
            return -1;
        }
        if (intB != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }

    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return Collections.unmodifiableList(segments);
    }

    static List<String> join(List<String> base, List<String> relative) {
        List<String> segments = new ArrayList<>(base);
        segments.addAll(relative);
        return Collections.unmodifiableList(segments);
    }

    static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    static void validatePath(String path, boolean atRoot) {
        String checked = atRoot && path.replaceFirst("^/+", "").startsWith(".info")
                ? path.replaceFirst("^/+", "").substring(".info".length()) : path;
        if (INVALID_PATH.matcher(checked).find()) {
            throw new DatabaseException("Invalid Firebase Database path: " + path
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
    }

    static void validateKey(String key) {
        if (key.isEmpty() || INVALID_KEY.matcher(key).find()) {
            throw new DatabaseException("Invalid key: " + key
                    + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
    }

    @SuppressWarnings("unchecked")
    static Object getAt(Object node, List<String> path) {
        Object current = node;
        for (String segment : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(segment);
        }
        return current;
    }
}
