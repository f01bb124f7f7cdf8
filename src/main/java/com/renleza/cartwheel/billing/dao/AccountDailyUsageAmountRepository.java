/*
 * Spring Data repository for per-account daily usage amounts.
 */
package com.renleza.cartwheel.billing.dao;

import com.renleza.cartwheel.billing.dao.models.AccountDailyUsageAmount;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface AccountDailyUsageAmountRepository extends CrudRepository<AccountDailyUsageAmount, Integer> {
    /**
     * Derived query returning the two newest rows by creation time, or fewer if fewer exist.
     */
    List<AccountDailyUsageAmount> findFirst2ByAccountIdOrderByCreatedAtDesc(String accountId);
}
