/*
 * Wraps an STC payment under the same key, payment, that card payments use.
 */
package com.renleza.cartwheel.billing.serializer;

import com.renleza.cartwheel.billing.model.stc.Payment;

import lombok.Data;

@Data
public class STCPaymentSerializer implements PaymentSerializer {
    private Payment payment;
}
