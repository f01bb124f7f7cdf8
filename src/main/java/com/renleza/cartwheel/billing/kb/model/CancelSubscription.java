/*
 * Carries the values for one subscription cancellation: the requested date, who asked for it and
 * why, and the commitment end date. It also carries whether outstanding installments should be
 * settled.
 */
package com.renleza.cartwheel.billing.kb.model;

import java.util.UUID;

import lombok.Data;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Data
public class CancelSubscription {
    private UUID subscriptionId;
    private String serviceType;
    /**
     * Kill Bill takes the requested cancel date as a local date.
     */
    private LocalDate dateTime;
    private String createdBy;
    private String reason;
    private String comment;
    private String externalKey;
    private LocalDate commitmentEndDate;
    private Boolean settleInstallments;

    /**
     * Lombok generates no setDateTime of its own, because a method with this name exists. This
     * setter takes a full DateTime and keeps only its date in the DateTime's own zone, so a
     * late-evening time falls on that zone's calendar day. A null argument throws a
     * NullPointerException.
     */
    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime.toLocalDate();
    }
}
