/*
 * Retrofit interface for the STC account endpoints; each path is resolved against the Retrofit
 * instance's base URL, with the account id placed into the {id} segment.
 */
package com.renleza.cartwheel.billing.client;

import com.renleza.cartwheel.billing.model.PaymentMethod;
import com.renleza.cartwheel.billing.model.stc.Payment;

import java.util.List;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Path;

public interface STCServicesClientAPI {
    @GET("accounts/{id}/payment-methods")
    Call<List<PaymentMethod>> getPaymentMethods(@Path("id") String accountId);

    @GET("accounts/{id}/payments")
    Call<List<Payment>> getPayments(@Path("id") String accountId);
}
