/*
 * Checked exception that carries a message about a payment whose status is not recognised.
 */
package com.renleza.cartwheel.billing.exceptions;

public class PaymentUnknownStatusException extends Exception {

    public PaymentUnknownStatusException(String msg) {
        super(msg);
    }
}
