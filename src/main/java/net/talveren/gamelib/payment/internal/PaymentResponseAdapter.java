/*
 * Bridges a ResponseListener to a PaymentListener, with a subclass parsing the body in
 * toPaymentResponse. onResponse calls onError for a failed request, a non-200 status, an empty
 * body, or a JSONException while parsing, and calls onSuccess otherwise.
 */
package net.talveren.gamelib.payment.internal;

import android.text.TextUtils;

import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.ResponseListener;
import net.talveren.gamelib.payment.PaymentListener;

import org.json.JSONException;

/**
 * 決済 API の HTTP 応答を結果オブジェクトに変換し、リスナーに渡す。
 */
public abstract class PaymentResponseAdapter<T> implements ResponseListener {

    private final String name;
    private final PaymentListener<T> listener;

    public PaymentResponseAdapter(String name, PaymentListener<T> listener) {
        this.name = name;
        this.listener = listener;
    }

    public abstract T toPaymentResponse(String httpResponse) throws JSONException;

    @Override
    public void onResponse(HttpResponse response, String body) {
        // Only status 200 counts as success: a 204 reports an error with its status, and a null
        // response from a network failure reports status=none.
        if (response == null || response.getStatusCode() != 200 || TextUtils.isEmpty(body)) {
            listener.onError(name + ": request failed, status="
                    + ((response == null) ? "none" : String.valueOf(response.getStatusCode())));
            return;
        }
        T result;
        try {
            result = toPaymentResponse(body);
        } catch (JSONException e) {
            listener.onError(name + ": invalid response, " + e.getMessage());
            return;
        }
        // Runs on the thread that delivered the response, which for SignedRequest is its worker
        // thread.
        listener.onSuccess(result);
    }
}
