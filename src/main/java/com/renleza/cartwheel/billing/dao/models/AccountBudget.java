/*
 * A JPA entity for one budget period of an account. It holds the budget amount and the amounts
 * consumed and predicted against it between a start date and an end date, plus a status. Without a
 * @Table annotation, the entity name account_budget also serves as its table name.
 */
package com.renleza.cartwheel.billing.dao.models;

import com.renleza.cartwheel.billing.config.AccountStatus;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity(name = "account_budget")
public class AccountBudget {
    /**
     * The database assigns the id on insert, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private Integer accountId;
    private LocalDate startDate;
    private LocalDate endDate;
    private BigDecimal budget;
    private BigDecimal consumed;
    private BigDecimal predicted;
    /**
     * Stored as the constant's name, so renaming an AccountStatus constant breaks rows that are
     * already saved.
     */
    @Enumerated(EnumType.STRING)
    private AccountStatus status;
}
