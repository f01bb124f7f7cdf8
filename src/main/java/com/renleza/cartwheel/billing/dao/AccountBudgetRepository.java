/*
 * Spring Data repository for account budgets, with queries that find the budgets covering a given
 * date.
 */
package com.renleza.cartwheel.billing.dao;

import com.renleza.cartwheel.billing.dao.models.AccountBudget;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface AccountBudgetRepository extends CrudRepository<AccountBudget,Integer> {

    /**
     * The start date is inclusive and the end date exclusive, so a budget ending on day D is no
     * longer active on D.
     */
    @Query("select a from account_budget a where a.startDate <= ?1 and a.endDate > ?1")
    List<AccountBudget> findActiveBudgets(LocalDate date);

    @Query("select a from account_budget a where a.startDate <= ?1 and a.endDate > ?1 and a.accountId = ?2")
    AccountBudget findActiveBudgetForAccount(LocalDate date, Integer accountId);
}
