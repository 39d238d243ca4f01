/*
 * Client for a hunt-area reporting API, with a shared instance per hunt area kept in a static
 * registry. getStatus must run first: it clears the districts, requests the status endpoint and,
 * through handleStatusResponse and parseDistricts, stores the districts and selects the first one.
 * isConnected and the district-scoped requests for games and quotas depend on that state. Requests
 * run through GetJSONAsyncTask or PostJSONAsyncTask and report back through callbacks. The static
 * helpers build their own URLs with v1 as the default API version, while the instance methods go
 * through buildUrl, which uses v2.
 */
package se.jalbemex.wehunt.viltrapport;

import androidx.core.util.Consumer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.jalbemex.wehunt.utils.GetJSONAsyncTask;
import se.jalbemex.wehunt.utils.PostJSONAsyncTask;

public class Viltrapport {
    public enum StatusCode {
        SUCCESS,
        NOT_CONNECTED, // ArrayList<District> districts will be empty
        UNKNOWN_ERROR;  // ArrayList<District> districts will be empty
    }
    @FunctionalInterface
    public interface OnStatusCompleteCallback {
        public void onStatusComplete(StatusCode statusCode, List<District> districts);
    }

    @FunctionalInterface
    public interface OnQuotasCompleteCallback {
        public void onQuotasComplete(StatusCode statusCode, QuotaStatus quotaStatus);
    }

    /**
     * The two placeholders are filled in order with the hunt area id and the endpoint path;
     * buildUrl appends any query parameters after that.
     */
    public final static String apiUrlFormat = "https://viltrapport.wehuntapp.com/api/v2/huntareas/%s/%s";
    /**
     * Static registry searched by findInstance; getInstance adds to it only when no match exists,
     * so each id it is given maps to one instance.
     */
    public static final List<Viltrapport> instances = new ArrayList<>();
    public final String huntAreaId;

    // Instance attributes
    public List<District> districts = null;
    /**
     * Set to the first district by parseDistricts and cleared by getStatus; getGames and
     * getQuotaStatus read its id, so it must be non-null when they run.
     */
    public District selectedDistrict;
    /**
     * Callbacks waiting for a status answer; notifyConnectionCallbacks answers them and then
     * empties the list.
     */
    public final List<Consumer<Boolean>> connectionCallbacks = new ArrayList<>();

    /**
     * Constructor
     */
    public Viltrapport(String huntAreaId) {
        this.huntAreaId = huntAreaId;
    }

    /**
     * Get the shared instance for a hunt area, creating it if needed
     */
    public static Viltrapport getInstance(String huntAreaId) {
        // A null id gets null back and is never registered.
        if (huntAreaId == null) {
            return null;
        }

        // Find an instance for this hunt
        Viltrapport instance = findInstance(huntAreaId);

        // Create a new instance
        if (instance == null) {
            instance = new Viltrapport(huntAreaId);
            instances.add(instance);
        }

        return instance;
    }

    public static Viltrapport findInstance(String huntAreaId) {
        // Find an instance for this hunt
        for (Viltrapport instane : instances) {
            // A linear scan comparing with equals, where the first match wins.
            if (instane.getHuntAreaId().equals(huntAreaId)) {
               return instane;
            }
        }
        return null;
    }

    /**
     * Get status (districts) from Viltrapport.
     */
    public static void getStatus(String huntAreaId, GetJSONAsyncTask.AsyncResponse ar) {
        // Passing null as the version makes fetchJson use v1.
        Viltrapport.fetchJson(huntAreaId, "status", ar, null);
    }

    public static void getGames(String huntAreaId, GetJSONAsyncTask.AsyncResponse ar) {
        Viltrapport.fetchJson(huntAreaId, "games", ar, null);
    }

    public static void getReport(String huntAreaId, String reportId, GetJSONAsyncTask.AsyncResponse ar) {
        Viltrapport.fetchJson(huntAreaId, "reports/" + reportId, ar, null);
    }

    /**
     * Post a report for a hunt area to the server
     */
    public static void postReport(String huntAreaId, JSONObject report, PostJSONAsyncTask.AsyncResponse ar) {
        // The URL is built by hand against v1 rather than through buildUrl, because this static
        // method has no instance hunt area to format with.
        String url = "https://viltrapport.wehuntapp.com/api/v1/huntareas/" + huntAreaId + "/reports";
        PostJSONAsyncTask task = new PostJSONAsyncTask(report, (response, status) -> ar.processJSONFinish(response, status));
        task.execute(url);
    }

    public static void fetchJson(String huntAreaId, String api, GetJSONAsyncTask.AsyncResponse ar, String version) {
        // For example, fetchJson(id, "games", ar, null) requests api/v1/huntareas/<id>/games.
        version = version == null ? "v1" : version;
        // Request from API
        String url = "https://viltrapport.wehuntapp.com/api/" + version + "/huntareas/" + huntAreaId + "/" + api;
        // The lambda only forwards the response and the status to ar.
        GetJSONAsyncTask task = new GetJSONAsyncTask((response, status) -> ar.processJSONFinish(response, status));
        task.execute(url);
    }

    public List<District> getDistricts() {
        // Never returns null: before a status response, or after a failed one, callers get a fresh
        // empty list that is not stored.
        return districts != null ? districts : new ArrayList<>();

    }

    public void getGames(Consumer<List<Game>> callback) {
        // Requires selectedDistrict to be set; if it is null, this line throws
        // NullPointerException before any request is sent.
        String url = buildUrl("games", new String[]{"districtId=" + selectedDistrict.getId()});
        requestJson(url, (j, status) -> {
            this.handleGamesResponse(callback, j, status);
        });
    }

    /**
     * Get all current reports
     */
    public void getReports(String huntId, Consumer<List<Report>> callback) {
        // huntId becomes a path segment, giving reports/<huntId> with no query string.
        String url = buildUrl("reports/" + huntId, null);
        requestJson(url, (j, status) -> {
            this.handleReportsResponse(callback, j, status);
        });
    }

    /**
     * Get quota status for the selected district.
     */
    public void getQuotaStatus(OnQuotasCompleteCallback callback) {
        // Answers synchronously with NOT_CONNECTED when no districts are loaded, so no request is
        // sent and selectedDistrict is never read.
        if (!isConnected()) {
            callback.onQuotasComplete(StatusCode.NOT_CONNECTED, null);
            return;
        }

        String url = buildUrl("quotas", new String[]{"districtId=" + selectedDistrict.getId()});

        requestJson(url, (response, status) -> {
            try {
                // Only 200 counts as success; 404 is read as not connected and every other status
                // as UNKNOWN_ERROR.
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONObject json = (JSONObject) response;
                    callback.onQuotasComplete(StatusCode.SUCCESS, new QuotaStatus(json));
                } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    callback.onQuotasComplete(StatusCode.NOT_CONNECTED, null);
                } else {
                    callback.onQuotasComplete(StatusCode.UNKNOWN_ERROR, null);
                }
            } catch (Exception e) {
                // This catches cast and parse failures of the response. An exception thrown by the
                // callback on the success path is caught here too, which leads to a second
                // callback call with UNKNOWN_ERROR.
                e.printStackTrace();
                callback.onQuotasComplete(StatusCode.UNKNOWN_ERROR, null);
            }

        });
    }

    /**
     * Build a URL
     */
    public final String buildUrl(String api, String[] params) {
        // Example: with params {"districtId=7", "x=1"} the result is the formatted base followed
        // by "?districtId=7&x=1", because the first parameter gets "?" and each later one "&".
        // Parameters are appended verbatim, so callers pass them already in key=value form.
        String apiUrl = String.format(apiUrlFormat, huntAreaId, api);
        StringBuilder sb = new StringBuilder(apiUrl);

        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                String separator = i == 0 ? "?" : "&";
                sb.append(separator);
                sb.append(params[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Request JSON from server, and handle the returned response
     */
    public final void requestJson(String apiUrl, GetJSONAsyncTask.AsyncResponse processFinish) {
        GetJSONAsyncTask task = new GetJSONAsyncTask(processFinish);
        task.execute(apiUrl);
    }

    public String getHuntAreaId() {
        return huntAreaId;
    }

    /**
     * True only when a status response has produced at least one district; both null and an empty
     * list give false.
     */
    public boolean isConnected() {
        // If there is no district data, then it is not connected to the hunt area
        return districts != null && districts.size() > 0;
    }

    public final void postJson(String apiUrl, JSONObject postParams, PostJSONAsyncTask.AsyncResponse processFinish) {
        PostJSONAsyncTask task = new PostJSONAsyncTask(postParams, processFinish);
        task.execute(apiUrl);
    }

    /**
     * The raw Consumer receives a List<Game> on 200, and null on any other status or on a parse
     * failure, so callers cannot tell those cases apart.
     */
    public final void handleGamesResponse(Consumer callback, Object response, Integer status) {
        try {
            if (status == HttpURLConnection.HTTP_OK) {
                JSONArray responseJson = (JSONArray) response;
                List<Game> games = parseGames(responseJson);
                callback.accept(games);
            } else {
                callback.accept(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.accept(null);
        }
    }

    /**
     * Follows the same pattern as handleGamesResponse, passing a List<Report> or null.
     */
    public final void handleReportsResponse(Consumer callback, Object response, Integer status) {
        try {
            if (status == HttpURLConnection.HTTP_OK) {
                JSONArray responseJson = (JSONArray) response;
                List<Report> reports = parseReports(responseJson);
                callback.accept(reports);
            } else {
                callback.accept(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.accept(null);
        }
    }


    //////////
    // Callbacks
    //////////
    public final void handleStatusResponse(OnStatusCompleteCallback callback, Object response, Integer status) {
        try {
            if (status == HttpURLConnection.HTTP_OK) {
                // parseDistricts assigns the fields only after every element has parsed, so on
                // failure districts stays null as getStatus left it.
                parseDistricts((JSONArray) response);
                callback.onStatusComplete(StatusCode.SUCCESS, districts);
            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                // If 404 is returned, it means that the user is not connected to this hunt
                callback.onStatusComplete(StatusCode.NOT_CONNECTED, new ArrayList<>());
            } else {
                callback.onStatusComplete(StatusCode.UNKNOWN_ERROR, new ArrayList<>());
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onStatusComplete(StatusCode.UNKNOWN_ERROR, new ArrayList<>());
        }

        // Runs after the status callback on every branch, including errors, so queued connection
        // checks are answered once the status request finishes; the answer is false unless
        // districts were loaded.
        notifyConnectionCallbacks();
    }

    public final void notifyConnectionCallbacks() {
        for (Consumer<Boolean> callback : connectionCallbacks) {
            // Each waiting callback receives the current isConnected value.
            callback.accept(isConnected());
        }
        // Clear all callbacks, so that they don't get called again
        connectionCallbacks.clear();
    }

    public final void parseDistricts(JSONArray responseJson) throws Exception {
        final ArrayList<District> districts = new ArrayList<>();

        for (int i = 0; i < responseJson.length(); i++) {
            JSONObject districtJson = responseJson.getJSONObject(i);
            // Each array element wraps its district under a "district" key, and the outer object
            // is dropped.
            districtJson = districtJson.getJSONObject("district");

            District district = new District(districtJson);
            districts.add(district);
        }

        this.districts = districts;
        // The first district becomes the selection; an empty array leaves none selected and makes
        // isConnected false.
        this.selectedDistrict = districts.size() > 0 ? this.districts.get(0) : null;
    }

    public final List<Game> parseGames(JSONArray responseJson) throws Exception {
        List<Game> games = new ArrayList<>();

        for (int i = 0; i < responseJson.length(); i++) {
            JSONObject gameJson = responseJson.getJSONObject(i);
            Game game = new Game(gameJson);
            games.add(game);
        }
        return games;
    }

    public final List<Report> parseReports(JSONArray responseJson) throws Exception {
        List<Report> reports = new ArrayList<>();

        for (int i = 0; i < responseJson.length(); i++) {
            JSONObject reportJson = responseJson.getJSONObject(i);
            Report report = new Report(reportJson);
            reports.add(report);
        }
        return reports;
    }

    /**
     * Save a 'Viltrapport' report to the server
     */
    public void saveReport(Report report, Consumer<Boolean> callback) throws Exception {
        String apiUrl = buildUrl("reports", null);
        JSONObject reportJs = new JSONObject();
        // The game must have a type, because speciesTypeId and gameId are read from it.
        reportJs.put("externalId", report.getExternalId());
        reportJs.put("speciesId", report.getGame().getSpeciesId());
        reportJs.put("speciesTypeId", report.getGame().getType().getSpeciesTypeId());
        reportJs.put("gameId", report.getGame().getType().getGameId());
        reportJs.put("comment", report.getComment());
        reportJs.put("districtId", report.getDistrict().getId());
        reportJs.put("huntId", report.getHuntId());

        postJson(apiUrl, reportJs, (response, status) -> {
            // Only 201 Created counts as saved; any other status, including 200, gives false.
            callback.accept(status == HttpURLConnection.HTTP_CREATED);
        });
    }

    public District getSelectedDistrict() {
        return selectedDistrict;
    }

    public void setSelectedDistrict(District selectedDistrict) {
        this.selectedDistrict = selectedDistrict;
    }

    public void isConnected(Consumer<Boolean> callback) {
        // With districts loaded the answer is immediate; otherwise the callback is queued and
        // answered when the next status response is handled.
        if (districts != null) {
            callback.accept(isConnected());
        } else {
            connectionCallbacks.add(callback);
        }
    }

    /**
     * Get status from server
     */
    public void getStatus(OnStatusCompleteCallback callback) {
        // Clearing first means that isConnected(Consumer) calls made while the request is in
        // flight are queued instead of answered from old data, and getQuotaStatus reports
        // NOT_CONNECTED in the meantime.
        districts = null;
        selectedDistrict = null;
        String url = buildUrl("status", null);
        requestJson(url, (statusJson, status) -> {
            this.handleStatusResponse(callback, statusJson, status);
        });
    }
}
