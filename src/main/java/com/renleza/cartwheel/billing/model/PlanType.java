/*
 * Tells base plans from add-ons, using lowercase constant names.
 */
package com.renleza.cartwheel.billing.model;

public enum PlanType {
    
    base, addon;
}
