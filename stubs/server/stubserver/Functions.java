/*
 * Part of the server replacement for this build (stubs/server): the backend's server functions,
 * POST functions/execute/NAME with a JSON object of string parameters; the answer is the JSON that
 * the caller reads from the result bytes. updatefirebaseconfig is a plain stand-in: the real shard
 * URLs are the Firebase project's; here one of four names is picked by the group id, and every
 * shard is the same in-memory replacement.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Functions {

    private Functions() {
    }

    static void execute(Backend b, Exchange ex, String name) {
        Backend.User u = b.authenticate(ex);
        if (u == null) {
            ex.error(401, -2);
            return;
        }
        Map<String, Object> in = Json.parseObject(ex.bodyText());
        switch (name) {
            case "loadgroupobjects2": loadGroupObjects(b, ex, u, in); return;
            case "loadpoisforgroup": loadPoIs(b, ex, u, in); return;
            case "LoadAnimals": ex.json(200, Huntable.loadAnimals()); return;
            case "updatefirebaseconfig": firebaseConfig(b, ex, u, in); return;
            case "registergamecam": registerGamecam(b, ex, u, in); return;
            case "loadinvitations": loadInvitations(b, ex, u, in); return;
            case "createinvitation": createInvitation(b, ex, u, in); return;
            case "answerinvitation": answerInvitation(b, ex, u, in); return;
            case "removeinvitation": removeInvitation(b, ex, u, in); return;
            case "isgpsshowninhunt": gpsFlag(b, ex, u, in, "shown", null, "isShownInHunt"); return;
            case "showgpsinhunt": gpsFlag(b, ex, u, in, "shown", Boolean.TRUE, "isShownInHunt"); return;
            case "hidegpsinhunt": gpsFlag(b, ex, u, in, "shown", Boolean.FALSE, "isShownInHunt"); return;
            case "isgpsactiveinhunt": gpsFlag(b, ex, u, in, "active", null, "isActiveInHunt"); return;
            case "activategpsinhunt": gpsFlag(b, ex, u, in, "active", Boolean.TRUE, "isActiveInHunt"); return;
            case "inactivategpsinhunt": gpsFlag(b, ex, u, in, "active", Boolean.FALSE, "isActiveInHunt"); return;
            default: ex.error(404, -7);
        }
    }

    private static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isMember(Backend b, Backend.User u, String groupId) {
        Backend.GroupRecord g = groupId == null ? null : b.groups.get(groupId);
        return g != null && (g.members.contains(u.id) || g.invited.contains(u.id));
    }

    /** Reading also goes to those in a hunt of the group (Backend.mayReadGroup). */
    private static boolean mayRead(Backend b, Backend.User u, String groupId) {
        Backend.GroupRecord g = groupId == null ? null : b.groups.get(groupId);
        return g != null && b.mayReadGroup(u, g);
    }

    /** For each group: its meta-data object (type hunt or hunt_area, parentId = group). */
    private static void loadGroupObjects(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        Object ids;
        try {
            ids = Json.parse(str(in, "groupIds"));
        } catch (RuntimeException e) {
            ex.error(400, -1);
            return;
        }
        List<Object> entities = new ArrayList<>();
        if (ids instanceof List) {
            for (Object id : (List<?>) ids) {
                String groupId = String.valueOf(id);
                if (!mayRead(b, u, groupId)) {
                    continue;
                }
                Map<String, Object> meta = null;
                for (Map<String, Object> o : b.objects.values()) {
                    Object type = o.get("type");
                    if (groupId.equals(o.get("parentId")) && ("hunt".equals(type) || "hunt_area".equals(type))) {
                        meta = o;
                    }
                }
                entities.add(meta != null ? b.objectJson(meta) : Json.object("parentId", groupId, "type", "unknown_object"));
            }
        }
        ex.json(200, Json.object("entities", entities));
    }

    private static void loadPoIs(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        String groupId = str(in, "groupId");
        if (!mayRead(b, u, groupId)) {
            ex.error(403, -3);
            return;
        }
        int start = parseInt(str(in, "startIndex"), 0);
        int count = parseInt(str(in, "count"), 100);
        List<Object> page = new ArrayList<>();
        int index = 0;
        for (Map<String, Object> o : b.objects.values()) {
            if ("poi".equals(o.get("type")) && groupId.equals(o.get("parentId"))) {
                if (index >= start && page.size() < count) {
                    page.add(b.objectJson(o));
                }
                index++;
            }
        }
        ex.json(200, Json.object("entities", page));
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The group's Firebase database: one of four shard URLs, picked by the group id (a plain stand-in, see the top). */
    static String shard(String groupId) {
        return "https://hunt-data-" + Math.floorMod(groupId.hashCode(), 4) + ".firebaseio.example";
    }

    private static void firebaseConfig(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        String groupId = str(in, "groupId");
        if (!isMember(b, u, groupId)) {
            ex.error(403, -3);
            return;
        }
        String base = shard(groupId);
        List<Object> config = new ArrayList<>();
        config.add("hunterLocations " + base);
        config.add("gpsLocations " + base);
        config.add("huntReports " + base);
        ex.json(200, Json.object("firebaseDatabaseConfiguration", config));
    }

    private static void registerGamecam(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        String groupId = str(in, "groupId");
        if (!isMember(b, u, groupId)) {
            ex.error(403, -3);
            return;
        }
        ex.json(200, Json.object("type", "gamecam_config", "groupId", groupId,
                "email", "cam-" + b.token(10) + "@gamecam.service.example"));
    }

    /** Invitations are objects of type Invitation; their parent is a calendar event object. */
    private static boolean eventBelongsTo(Backend b, String eventId, String groupId) {
        Map<String, Object> event = eventId == null ? null : b.objects.get(eventId);
        if (event == null) {
            return false;
        }
        for (Object v : event.values()) {
            if (groupId.equals(v)) {
                return true;
            }
        }
        return false;
    }

    private static void loadInvitations(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        String groupId = str(in, "huntAreaGroupId");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> o : b.objects.values()) {
            if (!"Invitation".equals(o.get("type")) || groupId == null) {
                continue;
            }
            boolean mine = u.id.equals(o.get("invitedUserId"));
            if (eventBelongsTo(b, str(o, "parentId"), groupId) && (mine || isMember(b, u, groupId))) {
                list.add(b.objectJson(o));
            }
        }
        ex.json(200, list);
    }

    private static void createInvitation(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        String parentId = str(in, "parentId");
        String invited = str(in, "invitedUserId");
        Map<String, Object> event = parentId == null ? null : b.objects.get(parentId);
        if (event == null || invited == null || !b.mayUseObject(u, event)) {
            ex.error(404, -7);
            return;
        }
        boolean autoAccept = "true".equalsIgnoreCase(str(in, "autoAccept")) && invited.equals(u.id);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", "Invitation");
        data.put("parentId", parentId);
        data.put("invitedUserId", invited);
        data.put("token", b.token(20));
        data.put("hasAnswered", autoAccept);
        data.put("hasAccepted", autoAccept);
        Map<String, Object> invitation = b.createObject(u, data);
        b.objectChanged(null, invitation, "added");
        ex.json(200, b.objectJson(invitation));
    }

    private static void answerInvitation(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        String token = str(in, "token");
        for (Map<String, Object> o : b.objects.values()) {
            if ("Invitation".equals(o.get("type")) && token != null && token.equals(o.get("token"))) {
                if (!u.id.equals(o.get("invitedUserId"))) {
                    ex.error(403, -3);
                    return;
                }
                o.put("hasAnswered", true);
                o.put("hasAccepted", "true".equalsIgnoreCase(str(in, "accepted")));
                o.put("updated", Backend.iso(new Date()));
                o.put("_version", ((Number) o.get("_version")).longValue() + 1);
                b.objectChanged(null, o, "updated");
                ex.json(200, b.objectJson(o));
                return;
            }
        }
        ex.error(404, -7);
    }

    private static void removeInvitation(Backend b, Exchange ex, Backend.User u, Map<String, Object> in) {
        String parentId = str(in, "parentId");
        String invited = str(in, "invitedUserId");
        List<Map<String, Object>> removed = new ArrayList<>();
        for (Map<String, Object> o : b.objects.values()) {
            if ("Invitation".equals(o.get("type")) && parentId != null && parentId.equals(o.get("parentId")) && invited != null
                    && invited.equals(o.get("invitedUserId")) && (u.id.equals(o.get("createdBy")) || u.id.equals(invited))) {
                removed.add(o);
            }
        }
        for (Map<String, Object> o : removed) {
            b.objects.remove(o.get("id"));
            b.objectChanged(null, o, "removed");
        }
        if (!removed.isEmpty()) {
            ex.json(200, Json.object("removed", true));
        } else {
            ex.error(404, -7);
        }
    }

    /** Per device and hunt: shown defaults to true, active to false until set. */
    private static void gpsFlag(Backend b, Exchange ex, Backend.User u, Map<String, Object> in, String kind, Boolean set, String key) {
        String gpsId = str(in, "gpsId");
        String groupId = str(in, "groupId");
        if (gpsId == null || !isMember(b, u, groupId)) {
            ex.error(403, -3);
            return;
        }
        String k = kind + "|" + gpsId + "|" + groupId;
        if (set != null) {
            b.gpsInHunt.put(k, set);
        }
        Boolean value = b.gpsInHunt.get(k);
        if (value == null) {
            value = "shown".equals(kind);
        }
        ex.json(200, Json.object(key, value, "gpsId", gpsId, "groupId", groupId));
    }
}
