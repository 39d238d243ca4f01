/*
 * Groups the quotas of one species. populate reads the name and species id, then builds a Quota
 * from each element of the "quotas" array. parseArray turns an array of such objects into a list,
 * and unlike the constructor it absorbs errors instead of throwing.
 */
package se.jalbemex.wehunt.viltrapport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotaSpecies {
    public String name;
    public int speciesId;
    /**
     * The list is final and populate appends to it, so calling populate a second time adds to the
     * existing quotas instead of replacing them.
     */
    public final List<Quota> quotas = new ArrayList<>();

    public QuotaSpecies(JSONObject json) throws Exception {
        populate(json);
    }

    public static ArrayList<QuotaSpecies> parseArray(JSONArray quotaSpeciesJsonArray) {
        try {
            ArrayList<QuotaSpecies> allQuotas = new ArrayList<>();

            for (int i = 0; i < quotaSpeciesJsonArray.length(); i++) {
                JSONObject quotaJson = (JSONObject) quotaSpeciesJsonArray.get(i);
                QuotaSpecies quota = new QuotaSpecies(quotaJson);
                allQuotas.add(quota);
            }
            return allQuotas;
        } catch (Exception e) {
            // A failure in any element discards the whole list: the trace is printed and null is
            // returned, so callers must handle a null result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Populate this species with data from a JSONObject
     */
    public final void populate(JSONObject json) throws Exception {
        name = json.getString("name");
        speciesId = json.getInt("speciesId");

        JSONArray quotasJson = json.getJSONArray("quotas");

        for (int i = 0; i < quotasJson.length(); i++) {
            JSONObject quotaJson = (JSONObject) quotasJson.get(i);
            Quota singleQuota = new Quota(quotaJson);
            quotas.add(singleQuota);
        }
    }

    public String getName() {
        return name;
    }

    public List<Quota> getQuotas() {
        return quotas;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public String toString() {
        return name;
    }
}
