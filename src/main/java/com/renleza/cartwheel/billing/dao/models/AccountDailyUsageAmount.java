/*
 * A JPA entity that stores one amount for an account at a timestamp. Its id is generated by the
 * database.
 */
package com.renleza.cartwheel.billing.dao.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class AccountDailyUsageAmount {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    /**
     * A string here, while AccountBudget keeps its account id as an integer.
     */
    private String accountId;
    private LocalDateTime createdAt;
    private BigDecimal amount;
}
