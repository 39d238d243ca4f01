/*
 * Part of the server replacement for this build (stubs/server): the rpc helpers (join codes, Feedcon,
 * OneSignal registration, recruit code, huntable animals, weather, sun and moon), the Viltrapport API,
 * the tracker vendors' endpoints and the tile servers. Computed from what was stored or sent: join
 * and recruit codes, OneSignal players, sun and moon, Viltrapport reports and what is left of a
 * quota, trackers' settings. Plain stand-ins, whose real answers come from elsewhere: Viltrapport's
 * districts, games and quotas (the authority's records, here a fixed table and a district number
 * from the area id); the weather values (a forecast, here a formula of place and time); Feedcon's
 * feeders (the vendor's records, here two made from the user id); a tracker's DeviceInfo (the
 * device); the Tanger map list and tiles (the map vendor, here one map of solid tiles).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Rpc {

    private final Backend backend;
    private final Map<String, Map<String, Object>> joinCodes = new LinkedHashMap<>();
    private final Map<String, String> recruitCodes = new LinkedHashMap<>();
    private final Map<String, String> oneSignalPlayers = new LinkedHashMap<>();
    private final Map<String, Boolean> feedconConnected = new LinkedHashMap<>();
    private final Map<String, List<Object>> viltrapportReports = new LinkedHashMap<>();
    private int viltrapportReportIds;
    private final Map<String, Map<String, Object>> trackers = new LinkedHashMap<>();

    Rpc(Backend backend) {
        this.backend = backend;
    }

    // ------------------------------------------------------------------ rpc hosts

    void handleRpc(Exchange ex) {
        String p = ex.path;
        if (p.startsWith("/huntable/icons/")) {
            String id = p.substring("/huntable/icons/".length()).replace(".png", "");
            ex.bytes(200, "image/png", Png.solid(48, 48, Huntable.colour(id)));
            return;
        }
        if (p.equals("/huntable/gethuntable.php")) {
            LocalDate date = null;
            try {
                if (ex.param("date") != null) {
                    date = LocalDate.parse(ex.param("date"));
                }
            } catch (RuntimeException e) {
                ex.text(400, "text/plain", "bad date");
                return;
            }
            ex.text(200, "text/xml; charset=UTF-8", Huntable.xml(date));
            return;
        }
        if (p.equals("/weather/getmoonandsun.php")) {
            try {
                double lat = Double.parseDouble(ex.param("latitude"));
                double lon = Double.parseDouble(ex.param("longitude"));
                LocalDate first = LocalDate.of(Integer.parseInt(ex.param("year")), Integer.parseInt(ex.param("month")),
                        Integer.parseInt(ex.param("day")));
                int days = Math.max(1, Math.min(31, Integer.parseInt(ex.param("noOfDays"))));
                ex.text(200, "text/xml; charset=UTF-8", SunAndMoon.xml(lat, lon, first, days));
            } catch (RuntimeException e) {
                ex.text(400, "text/plain", "bad parameters");
            }
            return;
        }
        if (p.equals("/weather/yr.php")) {
            try {
                ex.json(200, Weather.forecast(Double.parseDouble(ex.param("lat")), Double.parseDouble(ex.param("lon")),
                        Instant.now()));
            } catch (RuntimeException e) {
                ex.text(400, "text/plain", "bad parameters");
            }
            return;
        }
        // Their client, JSONParser, encodes the Basic credentials in the device's charset, UTF-8.
        Backend.User u = backend.authenticate(ex, StandardCharsets.UTF_8);
        if (u == null) {
            ex.json(401, Json.object("success", false, "error", "not signed in"));
            return;
        }
        switch (p) {
            case "/joincode/generate.php": generate(ex, u); return;
            case "/joincode/claim.php": claim(ex, u); return;
            case "/joincode/recruit.php": {
                String code = recruitCodes.computeIfAbsent(u.id, k -> "R" + backend.token(6).toUpperCase());
                ex.json(200, Json.object("code", code));
                return;
            }
            case "/onesignal/register.php":
                if (ex.param("playerid") == null) {
                    ex.json(400, Json.object("success", false));
                    return;
                }
                oneSignalPlayers.put(ex.param("playerid"), u.id);
                ex.json(200, Json.object("success", true, "playerId", ex.param("playerid"), "userId", u.id));
                return;
            case "/onesignal/unregister.php": {
                boolean removed = u.id.equals(oneSignalPlayers.get(ex.param("playerid")));
                if (removed) {
                    oneSignalPlayers.remove(ex.param("playerid"));
                }
                ex.json(200, Json.object("success", removed));
                return;
            }
            case "/feedcon/authenticate.php": {
                feedconConnected.put(u.id, true);
                ex.json(200, Json.object("authenticationUrl", "https://rpc.backend.example/feedcon/connected.php?user=" + u.id));
                return;
            }
            case "/feedcon/request.php":
                if (!Boolean.TRUE.equals(feedconConnected.get(u.id))) {
                    ex.json(401, Json.object("error", "not connected"));
                    return;
                }
                List<Object> devices = new ArrayList<>();
                for (int i = 1; i <= 2; i++) {
                    String imei = String.format("35%013d", Math.floorMod((u.id + i).hashCode(), 1_000_000_000L) * 10L + i);
                    devices.add(Json.object("displayName", "Feeder " + i, "imei", imei, "alarms", new ArrayList<>(),
                            "nextFeedingEvents", new ArrayList<>()));
                }
                ex.json(200, devices);
                return;
            default:
                ex.json(404, Json.object("success", false));
        }
    }

    private void generate(Exchange ex, Backend.User u) {
        String groupId = ex.param("groupid");
        Backend.GroupRecord g = groupId == null ? null : backend.groups.get(groupId);
        if (groupId != null && (g == null || !g.members.contains(u.id))) {
            ex.json(403, Json.object("success", false));
            return;
        }
        if ("true".equals(ex.param("delete"))) {
            joinCodes.values().removeIf(c -> groupId.equals(c.get("groupId")));
            ex.json(200, Json.object("success", true, "groupId", groupId));
            return;
        }
        if (!"true".equals(ex.param("create"))) {
            for (Map<String, Object> c : joinCodes.values()) {
                if (groupId.equals(c.get("groupId"))) {
                    ex.json(200, c);
                    return;
                }
            }
            ex.json(200, Json.object("success", true, "code", "", "groupId", groupId));
            return;
        }
        String code = ex.param("code");
        if (code != null) {
            Map<String, Object> taken = joinCodes.get(code.toUpperCase());
            if (!code.matches("[A-Za-z0-9]{4,20}") || (taken != null && !groupId.equals(taken.get("groupId")))) {
                ex.json(409, Json.object("success", false, "error", "code not available"));
                return;
            }
        } else {
            do {
                code = backend.token(6).toUpperCase();
            } while (joinCodes.containsKey(code));
        }
        code = code.toUpperCase();
        if (groupId != null) {
            joinCodes.values().removeIf(c -> groupId.equals(c.get("groupId")));
        }
        Map<String, Object> entry = Json.object("success", true, "code", code, "link", "https://link.backend.example/join/" + code,
                "groupId", groupId, "createdBy", u.id);
        joinCodes.put(code, entry);
        ex.json(200, entry);
    }

    private void claim(Exchange ex, Backend.User u) {
        String code = ex.param("code");
        Map<String, Object> entry = code == null ? null : joinCodes.get(code.trim().toUpperCase());
        Backend.GroupRecord g = entry == null || entry.get("groupId") == null ? null : backend.groups.get((String) entry.get("groupId"));
        if (g == null) {
            ex.json(404, Json.object("success", false));
            return;
        }
        g.invited.remove(u.id);
        g.rejected.remove(u.id);
        g.members.add(u.id);
        g.version++;
        backend.groupChanged(g, u, "memberAdded", "addedToGroup");
        ex.json(200, Json.object("success", true, "groupId", g.id()));
    }

    // ------------------------------------------------------------------ Viltrapport

    void handleViltrapport(Exchange ex) {
        Backend.User u = backend.authenticate(ex, StandardCharsets.UTF_8);
        String[] s = ex.path.split("/");
        // /api/v1|v2/huntareas/<id>/<api>[/<more>]
        if (s.length < 6 || !"api".equals(s[1]) || !"huntareas".equals(s[3])) {
            ex.json(404, Json.object("error", "not found"));
            return;
        }
        String areaId = s[4];
        Backend.GroupRecord g = backend.groups.get(areaId);
        if (u == null || g == null || !g.members.contains(u.id)) {
            ex.json(404, Json.object("error", "hunt area not connected"));
            return;
        }
        int district = Math.floorMod(areaId.hashCode(), 9000) + 1000;
        String api = s[5];
        List<Object> reports = viltrapportReports.computeIfAbsent(areaId, k -> new ArrayList<>());
        switch (api) {
            case "status": {
                List<Object> list = new ArrayList<>();
                list.add(Json.object("district", Json.object("id", (long) district, "name", "District " + district)));
                ex.json(200, list);
                return;
            }
            case "games": {
                List<Object> games = new ArrayList<>();
                for (Object[] game : GAMES) {
                    List<Object> types = new ArrayList<>();
                    for (int t = 0; t < ((String[]) game[2]).length; t++) {
                        types.add(Json.object("gameId", (long) ((int) game[1] * 10 + t), "speciesTypeId", (long) t,
                                "name", ((String[]) game[2])[t]));
                    }
                    games.add(Json.object("name", game[0], "speciesId", (long) (int) game[1], "types", types));
                }
                ex.json(200, games);
                return;
            }
            case "quotas": {
                List<Object> species = new ArrayList<>();
                for (Object[] game : GAMES) {
                    List<Object> quotas = new ArrayList<>();
                    String[] typeNames = (String[]) game[2];
                    for (int t = 0; t < typeNames.length; t++) {
                        int quota = (int) game[3];
                        long used = 0;
                        for (Object r : reports) {
                            Map<?, ?> m = (Map<?, ?>) r;
                            if (num(m.get("speciesId")) == (int) game[1] && num(m.get("speciesTypeId")) == t) {
                                used++;
                            }
                        }
                        quotas.add(Json.object("name", typeNames[t], "quota", (long) quota,
                                "animalsLeft", Math.max(0, quota - used), "isFree", quota == 0));
                    }
                    species.add(Json.object("name", game[0], "speciesId", (long) (int) game[1], "quotas", quotas));
                }
                ex.json(200, Json.object("restrictions", "", "quotas", species));
                return;
            }
            case "reports":
                if ("POST".equals(ex.method)) {
                    Map<String, Object> r = Json.parseObject(ex.bodyText());
                    if (r.get("speciesId") == null) { // a kill outside a hunt is posted without huntId
                        ex.json(400, Json.object("error", "speciesId is required"));
                        return;
                    }
                    r.put("id", (long) ++viltrapportReportIds);
                    reports.add(r);
                    ex.json(201, r);
                    return;
                }
                // reports/<key>: the reports whose externalId (the app's game key) or huntId is key
                List<Object> found = new ArrayList<>();
                String key = s.length > 6 ? s[6] : null;
                for (Object r : reports) {
                    Map<?, ?> m = (Map<?, ?>) r;
                    if (key == null || key.equals(String.valueOf(m.get("externalId"))) || key.equals(String.valueOf(m.get("huntId")))) {
                        found.add(listedReport(m, district));
                    }
                }
                ex.json(200, found);
                return;
            default:
                ex.json(404, Json.object("error", "not found"));
        }
    }

    /**
     * A stored report as the reports list gives it: the posted ids resolved into the district and
     * the game with its type ({"id", "externalId", "huntId", "comment", "district": {"id", "name"},
     * "game": {"name", "speciesId", "type": {"name", "gameId", "speciesTypeId"}}}).
     */
    private static Map<String, Object> listedReport(Map<?, ?> m, int district) {
        Map<String, Object> game = null;
        for (Object[] g : GAMES) {
            String[] typeNames = (String[]) g[2];
            long t = num(m.get("speciesTypeId"));
            if (num(m.get("speciesId")) == (int) g[1] && t >= 0 && t < typeNames.length) {
                game = Json.object("name", g[0], "speciesId", (long) (int) g[1], "type",
                        Json.object("name", typeNames[(int) t], "gameId", (long) ((int) g[1] * 10 + (int) t), "speciesTypeId", t));
            }
        }
        long districtId = m.get("districtId") != null ? num(m.get("districtId")) : district;
        return Json.object("id", m.get("id"), "externalId", m.get("externalId"), "huntId", m.get("huntId"),
                "comment", m.get("comment"), "district", Json.object("id", districtId, "name", "District " + districtId),
                "game", game);
    }

    private static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** name, speciesId, type names, quota per type (0 = free). */
    private static final Object[][] GAMES = {
        {"Moose", 1, new String[] {"Calf", "Adult cow", "Adult bull"}, 4},
        {"Red deer", 2, new String[] {"Calf", "Hind", "Stag"}, 2},
        {"Fallow deer", 3, new String[] {"Fawn", "Doe", "Buck"}, 0},
    };

    // ------------------------------------------------------------------ tracker vendors

    void handleTrackerVendor(Exchange ex) {
        String[] s = ex.path.split("/");
        if (ex.host.equals("gps.service.example") || ex.host.equals("gps-server.example")) {
            Map<String, Object> in = Json.parseObject(ex.bodyText());
            String imei = String.valueOf(in.get("imei"));
            Map<String, Object> t = tracker(imei);
            if (ex.path.endsWith("/truc/unsubscribe")) {
                t.put("subscribed", false);
                ex.json(200, Json.object("success", true, "imei", imei));
            } else {
                ex.json(200, Json.object("status", Boolean.FALSE.equals(t.get("subscribed")) ? 0L : 1L,
                        "updated", Backend.iso(new java.util.Date())));
            }
            return;
        }
        if (s.length < 2) {
            ex.json(404, Json.object("success", false));
            return;
        }
        String imei = s[1];
        Map<String, Object> t = tracker(imei);
        String action = s.length > 2 ? s[2] : "";
        if (action.isEmpty() && ex.param("ReportFrequency") != null) {
            t.put("ReportFrequency", num(ex.param("ReportFrequency")));
            ex.json(200, Json.object("success", true, "ReportFrequency", t.get("ReportFrequency")));
            return;
        }
        switch (action) {
            case "GeoFenceOn":
                t.put("geofence", Json.object("active", true, "latitude", dbl(ex.param("geofence_lat")),
                        "longitude", dbl(ex.param("geofence_lon")), "radius", num(ex.param("geofence_radius"))));
                ex.json(200, Json.object("success", true));
                return;
            case "GeoFenceOff": {
                @SuppressWarnings("unchecked")
                Map<String, Object> g = (Map<String, Object>) t.get("geofence");
                g.put("active", false);
                ex.json(200, Json.object("success", true));
                return;
            }
            case "GeoFenceStatus":
                ex.json(200, t.get("geofence"));
                return;
            case "DeviceInfo":
                ex.json(200, Json.object("phoneno", "+4670" + String.format("%07d", Math.floorMod(imei.hashCode(), 10_000_000)),
                        "has_speaker", 1L, "listenin", 0L, "uhf", 0L));
                return;
            case "ReportFrequency":
                ex.json(200, Json.object("ReportFrequency", t.get("ReportFrequency")));
                return;
            default:
                ex.json(404, Json.object("success", false));
        }
    }

    private Map<String, Object> tracker(String imei) {
        return trackers.computeIfAbsent(imei, k -> Json.object("ReportFrequency", 60L,
                "geofence", Json.object("active", false, "latitude", 0.0, "longitude", 0.0, "radius", 0L)));
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    // ------------------------------------------------------------------ maps

    /** Tokens handed out by /auth.php; the map list answers a login that carries one of them. */
    private final Set<String> mapTokens = ConcurrentHashMap.newKeySet();

    void handleMaps(Exchange ex) {
        if (ex.path.equals("/auth.php")) {
            if (ex.header("Authorization") == null) {
                ex.json(401, Json.object("error", "no credentials"));
                return;
            }
            // Any Authorization header, whatever it holds, earns a new token here, while a real
            // login service rejects wrong credentials; so the only failed map login a test can see
            // is a request that sends no Authorization header at all.
            String token = backend.token(32);
            mapTokens.add(token);
            ex.json(200, Json.object("token", token));
            return;
        }
        if (ex.path.startsWith("/api/v3/maps/list")) {
            boolean loggedIn = false;
            Object logins = Json.parseObject(ex.bodyText()).get("login");
            for (Object login : logins instanceof List ? (List<?>) logins : List.of()) {
                loggedIn |= login instanceof Map && mapTokens.contains(((Map<?, ?>) login).get("token"));
            }
            if (!loggedIn) {
                ex.json(401, Json.object("status", "unauthorized"));
                return;
            }
            String tiles = "https://maps.tanger.example/tiles/{G}/{W}/{Z}/{X}/{Y}.png";
            Map<String, Object> base = Json.object("id", "topo", "url", tiles, "generation", 1L,
                    "widths", List.of(256L, 512L), "minZ", 3L, "maxZ", 17L,
                    "flavors", List.of(Json.object("id", "terrain", "url", tiles + "?flavor=terrain"),
                            Json.object("id", "hybrid", "url", tiles + "?flavor=hybrid")));
            Map<String, Object> borders = Json.object("id", "property_borders",
                    "url", tiles + "?layer=property_borders", "generation", 1L,
                    "widths", List.of(256L), "minZ", 10L, "maxZ", 17L);
            ex.json(200, Json.object("base_maps", List.of(base), "overlay_maps", List.of(borders)));
            return;
        }
        // Every tile is one plain square whose colour depends only on whether the zoom level is
        // even, unlike a real tile server. The generation, X, Y and the flavor and layer queries
        // are ignored, so the property-border overlay comes back as the same opaque square as the
        // base map. For /tiles/1/512/7/70/30.png the split gives s[3] = "512" and s[s.length - 3]
        // = "7", so the answer is a 512 x 512 square in 0xc8d8e4. Any width other than 256 or 512
        // falls back to 256.
        int size = 256;
        String[] s = ex.path.split("/");
        if (s.length > 3 && "tiles".equals(s[1])) {
            int w = (int) num(s[3]);
            if (w == 256 || w == 512) {
                size = w;
            }
        }
        int z = s.length > 2 ? (int) Math.max(0, num(s[s.length - 3])) : 0;
        ex.bytes(200, "image/png", Png.solid(size, size, (z % 2 == 0) ? 0xd8e4c8 : 0xc8d8e4));
    }

    // ------------------------------------------------------------------ weather

    /** A plain computed forecast in the shape the client reads (properties.timeseries). */
    static final class Weather {
        private Weather() {
        }

        static Map<String, Object> forecast(double lat, double lon, Instant now) {
            ZonedDateTime start = now.atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
            List<Object> series = new ArrayList<>();
            // The public forecast whose properties.timeseries shape this copies gives its hourly
            // entries next_6_hours and next_12_hours as well. Here each entry carries exactly one
            // period: next_1_hours for the 48 hourly steps, then next_6_hours for 28 steps six
            // hours apart (h = 48, 54, … 210). No entry has next_12_hours.
            for (int h = 0; h < 48 + 7 * 24; h += (h < 48 ? 1 : 6)) {
                ZonedDateTime t = start.plusHours(h);
                series.add(entry(lat, lon, t, h < 48 ? "next_1_hours" : "next_6_hours", h < 48 ? 1 : 6));
            }
            // The answer holds only properties.timeseries. The type and geometry of the public
            // GeoJSON answer are absent, and so is its properties.meta.
            return Json.object("properties", Json.object("timeseries", series));
        }

        private static Map<String, Object> entry(double lat, double lon, ZonedDateTime t, String periodKey, int hours) {
            double dayOfYear = t.getDayOfYear();
            double hourLocal = t.getHour() + t.getMinute() / 60.0 + lon / 15.0;
            double seasonal = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.0) * (Math.abs(lat) / 6.0) * Math.signum(lat == 0 ? 1 : lat);
            double temperature = 27 - 0.45 * Math.abs(lat) + seasonal + 4 * Math.cos(2 * Math.PI * (hourLocal - 15) / 24.0);
            double phase = t.toEpochSecond() / 3600.0 + lat * 7 + lon * 3;
            double cloud = (Math.sin(phase / 11.0) + Math.sin(phase / 29.0 + 1)) / 4 + 0.5;
            double wind = 3 + 2.5 * (Math.sin(phase / 17.0) + 1);
            double windFrom = ((phase * 2.5) % 360 + 360) % 360;
            double pressure = 1013 + 9 * Math.sin(phase / 50.0);
            double precipitation = cloud > 0.8 ? Math.round((cloud - 0.8) * 10 * hours * 10) / 10.0 : 0.0;
            SunAndMoon.Day sun = SunAndMoon.compute(lat, lon, t.toLocalDate());
            double minutes = t.getHour() * 60 + t.getMinute();
            boolean day = sun.sunRises ? (minutes >= sun.sunriseUtcMinutes && minutes <= sun.sunsetUtcMinutes)
                    : Math.abs(lat + 23.44 * Math.sin(2 * Math.PI * (dayOfYear - 81) / 365.0) * Math.signum(lat)) < 66;
            String symbol;
            if (precipitation > 0) {
                symbol = precipitation < 1 ? "lightrain" : "rain";
            } else if (cloud > 0.6) {
                symbol = "cloudy";
            } else if (cloud > 0.35) {
                symbol = day ? "partlycloudy_day" : "partlycloudy_night";
            } else {
                symbol = day ? "clearsky_day" : "clearsky_night";
            }
            // The instant details hold only these four values. The public forecast also gives
            // others, such as cloud_area_fraction and relative_humidity, and a client that reads
            // those finds them absent here.
            Map<String, Object> details = Json.object("air_temperature", round1(temperature), "wind_speed", round1(wind),
                    "wind_from_direction", round1(windFrom), "air_pressure_at_sea_level", round1(pressure));
            Map<String, Object> data = Json.object("instant", Json.object("details", details),
                    periodKey, Json.object("summary", Json.object("symbol_code", symbol),
                            "details", Json.object("precipitation_amount", precipitation)));
            return Json.object("time", DateTimeFormatter.ISO_INSTANT.format(t.toInstant()), "data", data);
        }

        private static double round1(double v) {
            return Math.round(v * 10) / 10.0;
        }
    }
}
