/*
 * Parses a payment API response body into a JSONObject once, in the constructor, and hands that
 * same object to every caller.
 */
package net.talveren.gamelib.payment.internal.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON オブジェクトとして解析した決済 API の応答本文。
 */
public class PaymentResponse {

    private final JSONObject json;

    public PaymentResponse(String response) throws JSONException {
        this.json = new JSONObject(response);
    }

    public JSONObject getJson() {
        return json;
    }
}
