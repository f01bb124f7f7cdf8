/*
 * Copies the fields of a Kill Bill client Payment into a Lombok @Data bean and attaches a
 * caller-supplied PaymentMethodSerializer, so a payment and its payment method details travel as
 * one object. Lombok generates the getters, setters, equals, hashCode and toString; the
 * constructor fills every field through those setters.
 */
package com.renleza.cartwheel.billing.kb.model;

import com.renleza.cartwheel.billing.serializer.PaymentMethodSerializer;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.killbill.billing.client.model.Payment;
import org.killbill.billing.client.model.PaymentAttempt;
import org.killbill.billing.client.model.PaymentTransaction;

@Data
public class KBPayment {

    private UUID accountId;
    
    private UUID paymentId;
    
    private Integer paymentNumber;
    
    private String paymentExternalKey;
    
    private BigDecimal authAmount;    

    private BigDecimal capturedAmount;

    private BigDecimal purchasedAmount;

    private BigDecimal refundedAmount;
    
    private BigDecimal creditedAmount;

    private String currency;
    
    private UUID paymentMethodId;
    
    private List<PaymentTransaction> transactions;

    private List<PaymentAttempt> paymentAttempts;

    private PaymentMethodSerializer paymentMethod;
    
    public KBPayment(Payment source, PaymentMethodSerializer pms) {
        this.setAccountId(source.getAccountId());
        this.setPaymentId(source.getPaymentId());
        this.setPaymentNumber(source.getPaymentNumber());
        this.setPaymentExternalKey(source.getPaymentExternalKey());
        this.setAuthAmount(source.getAuthAmount());
        this.setCapturedAmount(source.getCapturedAmount());        
        this.setPurchasedAmount(source.getPurchasedAmount());
        this.setRefundedAmount(source.getRefundedAmount());
        this.setCreditedAmount(source.getCreditedAmount());
        this.setCurrency(source.getCurrency());
        this.setPaymentMethodId(source.getPaymentMethodId());
        this.setTransactions(source.getTransactions());
        this.setPaymentAttempts(source.getPaymentAttempts());
        this.setPaymentMethod(pms);
    }
    
}
