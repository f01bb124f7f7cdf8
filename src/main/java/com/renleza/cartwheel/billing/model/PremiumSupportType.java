/*
 * Two-state premium support status, active or canceled, spelled in lowercase.
 */
package com.renleza.cartwheel.billing.model;

public enum PremiumSupportType {
    active, canceled;
}
