/*
 * A JPA entity for the payments table, holding a payment's status and its creation and update
 * times.
 */
package com.renleza.cartwheel.billing.dao.models;

import java.time.ZonedDateTime;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "payments")
public class Payment {
    /**
     * Not generated, so the caller must set the id before saving, as ResourcesTest does with a
     * random UUID.
     */
    @Id
    private String id;
    private String status;
    private ZonedDateTime createdAt;
    private ZonedDateTime updatedAt;
}
