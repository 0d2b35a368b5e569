/*
 * Parses an age-compliance response body into a jurisdiction, an optional array of feature flags
 * and a refresh hint in seconds, all read from the JSON object kept by PaymentResponse.
 * ResponseAdapter turns the raw HTTP body into an instance by passing it to the constructor, which
 * throws JSONException on malformed flag data.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of age compliance check
 */
public class AgeComplianceResult extends PaymentResponse {
    /**
     * Each string field is "" when its key is missing, because optString is used.
     */
    public static class FeatureFlag {
        public String code;
        public String reason;
        public String message;
        public String title;
        public String helpUrl;
    }
    public static class ResponseAdapter extends PaymentResponseAdapter<AgeComplianceResult> {
        public ResponseAdapter(PaymentListener<AgeComplianceResult> listener) {
            super("AgeComplianceResult", listener);
        }

        @Override
        public AgeComplianceResult toPaymentResponse(String httpResponse) throws JSONException {
            return new AgeComplianceResult(httpResponse);
        }
    }

    /**
     * Empty string when the key is missing.
     */
    public final String jurisdiction;
    public final int nextRefresh;
    /**
     * Null when the key is absent, and an empty array when the key holds [].
     */
    public FeatureFlag[] featureFlags;

    protected static final String KEY_JURISDICTION = "jurisdiction";
    protected static final String KEY_FEATURE_FLAGS = "feature_flags";
    protected static final String KEY_NEXT_REFRESH = "next_refresh_hint_secs";

    public FeatureFlag[] getFeatureFlags() {
        return featureFlags;
    }

    public String getJurisdiction() {
        return jurisdiction;
    }

    public int getNextRefresh() {
        return nextRefresh;
    }

    public AgeComplianceResult(String response) throws JSONException {
        super(response);
        JSONObject object = this.getJson();
        this.jurisdiction = object.optString(KEY_JURISDICTION);

        this.featureFlags = null;
        if (object.has(KEY_FEATURE_FLAGS)) {
            // getJSONArray throws if the value is not an array, including JSON null. getJSONObject
            // throws likewise for any element that is not an object.
            JSONArray items = object.getJSONArray(KEY_FEATURE_FLAGS);
            this.featureFlags = new FeatureFlag[items.length()];
            for (int i = 0; i < items.length(); ++i) {
                JSONObject feature = items.getJSONObject(i);
                FeatureFlag item = new FeatureFlag();
                item.code = feature.optString("code");
                item.reason = feature.optString("reason");
                item.message = feature.optString("message");
                item.title = feature.optString("title");
                // isNull is true both for a missing key and for an explicit JSON null, so both
                // give "" instead of optString's text "null".
                if(feature.isNull("help_url")){
                    item.helpUrl = "";
                }else{
                    item.helpUrl = feature.optString("help_url");
                }
                this.featureFlags[i] = item;
            }
        }

    
        // Evaluates to 0 when the key is missing or its value is not numeric. A numeric string
        // such as "300" is coerced to 300.
        this.nextRefresh = object.optInt(KEY_NEXT_REFRESH);
    }
}
