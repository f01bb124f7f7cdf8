/*
 * Wraps a Kill Bill card payment under the key payment, as one kind of PaymentSerializer.
 */
package com.renleza.cartwheel.billing.serializer;

import com.renleza.cartwheel.billing.kb.model.KBPayment;

import lombok.Data;

@Data
public class CCPaymentSerializer implements PaymentSerializer {
    private KBPayment payment;
}
