/*
 * Declares an interface with no methods, so implementers take on no required behavior.
 */
package com.renleza.cartwheel.billing.serializer;

public interface PaymentSerializer {
}
