/*
 * Part of the server replacement for this build (stubs/server): the property filters and ordering
 * of the v2 object queries (objects/query/TYPE), as HCQuery writes them: "prop": value,
 * "prop": {"op": value} or "prop": [{"op": value}, ...] with op eq, ne, gt, gte, lt, lte, and
 * "orderBy".
 */
package stubserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Filters {

    private Filters() {
    }

    static boolean matches(Map<String, Object> object, Map<String, Object> query) {
        for (Map.Entry<String, Object> e : query.entrySet()) {
            String key = e.getKey();
            if ("orderBy".equals(key)) {
                continue;
            }
            Object actual = object.get(key);
            Object filter = e.getValue();
            if (filter instanceof List) {
                for (Object f : (List<?>) filter) {
                    if (!test(actual, f)) {
                        return false;
                    }
                }
            } else if (!test(actual, filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object actual, Object filter) {
        // A list property (such as adminUserIds) matches when one of its values does.
        if (actual instanceof List) {
            return ((List<?>) actual).stream().anyMatch(a -> test(a, filter));
        }
        if (!(filter instanceof Map)) {
            return compare(actual, filter) == 0;
        }
        for (Map.Entry<?, ?> op : ((Map<?, ?>) filter).entrySet()) {
            Object value = op.getValue();
            int c = compare(actual, value);
            boolean ok;
            switch (String.valueOf(op.getKey())) {
                case "eq": ok = c == 0; break;
                case "ne": ok = c != 0; break;
                case "gt": ok = actual != null && c > 0; break;
                case "gte": ok = actual != null && c >= 0; break;
                case "lt": ok = actual != null && c < 0; break;
                case "lte": ok = actual != null && c <= 0; break;
                default: ok = false;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : 1;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** orderBy is {"prop": "ASCENDING"|"DESCENDING"}, or a list of them (the first decides); otherwise creation order is kept. */
    static void order(List<Map<String, Object>> list, Object orderBy) {
        if (orderBy instanceof List && !((List<?>) orderBy).isEmpty()) {
            orderBy = ((List<?>) orderBy).get(0); // HCQuery sends its orderings as a list
        }
        if (!(orderBy instanceof Map) || ((Map<?, ?>) orderBy).isEmpty()) {
            return;
        }
        Map.Entry<?, ?> first = ((Map<?, ?>) orderBy).entrySet().iterator().next();
        String key = String.valueOf(first.getKey());
        boolean descending = "DESCENDING".equals(String.valueOf(first.getValue()));
        list.sort((x, y) -> compare(x.get(key), y.get(key)));
        if (descending) {
            Collections.reverse(list);
        }
    }
}
