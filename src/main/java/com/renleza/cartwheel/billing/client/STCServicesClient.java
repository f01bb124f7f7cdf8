/*
 * Wraps the Retrofit API interface for the STC services and exposes account lookups for payment
 * methods and payments. The configuration object is kept alongside the API, but both calls go
 * straight to the API interface.
 */
package com.renleza.cartwheel.billing.client;

import com.renleza.cartwheel.billing.config.STCServicesConfig;
import com.renleza.cartwheel.billing.model.PaymentMethod;
import com.renleza.cartwheel.billing.model.stc.Payment;

import java.security.GeneralSecurityException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import retrofit.Call;

@Component
public class STCServicesClient {

    private STCServicesConfig config;

    private STCServicesClientAPI stcServicesClientAPI;

    static Logger logger = LoggerFactory.getLogger(STCServicesClient.class);

    @Autowired
    public STCServicesClient(STCServicesClientAPI stcServicesClientAPI, STCServicesConfig config) {
        this.stcServicesClientAPI = stcServicesClientAPI;
        this.config = config;
    }

    /**
     * Returns an unexecuted Retrofit call, so no request is sent until the caller runs execute()
     * or enqueue() on it; the same applies to getPayments.
     */
    public Call<List<PaymentMethod>> getPaymentMethods(String accountId) throws GeneralSecurityException {
        return stcServicesClientAPI.getPaymentMethods(accountId);
    }

    public Call<List<Payment>> getPayments(String accountId) throws GeneralSecurityException {
        return stcServicesClientAPI.getPayments(accountId);
    }

}
