/*
 * Spring Data repository for payments, keyed by a string id.
 */
package com.renleza.cartwheel.billing.dao;

import com.renleza.cartwheel.billing.dao.models.Payment;

import org.springframework.data.repository.CrudRepository;

public interface PaymentRepository extends CrudRepository<Payment, String> {
    /**
     * Counts the payments whose status equals the given string exactly.
     */
    long countByStatus(String paymentStatus);
}
