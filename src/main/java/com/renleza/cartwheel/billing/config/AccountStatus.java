/*
 * The two states an account can be in, suspended or active.
 */
package com.renleza.cartwheel.billing.config;

public enum AccountStatus {
    SUSPENDED,
    ACTIVE
}
