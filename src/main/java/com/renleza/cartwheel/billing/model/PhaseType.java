/*
 * Names the phase kinds as lowercase constants, spelled as they appear when serialized.
 */
package com.renleza.cartwheel.billing.model;

public enum PhaseType {

    trial,
    discount,
    evergreen,
    fixed_term;
}
