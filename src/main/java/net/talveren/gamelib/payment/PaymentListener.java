/*
 * Callback for a payment API call that receives either a result or an error message.
 */
package net.talveren.gamelib.payment;

/**
 * 決済 API の結果を受け取るリスナー。
 */
public interface PaymentListener<T> {

    void onSuccess(T result);

    void onError(String message);
}
