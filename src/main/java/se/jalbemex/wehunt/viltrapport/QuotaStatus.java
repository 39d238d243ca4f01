/*
 * Wraps a quota-status response: optional restriction text plus the per-species quotas parsed by
 * QuotaSpecies.parseArray.
 */
package se.jalbemex.wehunt.viltrapport;

import java.util.List;

import org.json.JSONObject;

public class QuotaStatus {
    public String restrictions;
    public List<QuotaSpecies> quotas;
    public QuotaStatus(JSONObject json) throws Exception {
        populate(json);
    }

    public final void populate(JSONObject json) throws Exception{

        // isNull is true both for a missing key and for a JSON null, so restrictions stays null in
        // either case.
        if (!json.isNull("restrictions")) {
            restrictions = json.getString("restrictions");
        }

        quotas = QuotaSpecies.parseArray(json.getJSONArray("quotas"));
    }

    public List<QuotaSpecies> getQuotas() {
        return quotas;
    }

    public String getRestrictions() {
        return restrictions;
    }
}
