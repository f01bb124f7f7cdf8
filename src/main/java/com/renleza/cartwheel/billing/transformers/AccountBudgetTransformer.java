/*
 * Turns a Deal into an AccountBudget for the deal's customer and period. filter returns null for a
 * deal with no maximum amount. toAccountBudget then copies that maximum amount into the budget.
 * toAccountBudget first asks the repository for the account's active budget at the deal's start
 * date, and only builds a new one when none comes back.
 */
package com.renleza.cartwheel.billing.transformers;

import com.renleza.cartwheel.billing.config.AccountStatus;
import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.model.Deal;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Class AccountBudgetTransformer.
 */
@Component
public class AccountBudgetTransformer {
    
    /** The Constant log. */
    private static final Logger log = LoggerFactory.getLogger(AccountBudgetTransformer.class);
    
    /** The account budget repository. */
    @Autowired
    AccountBudgetRepository accountBudgetRepository;
    
    
    /**
     * Passes the same deal through unchanged when it has a maximum amount; otherwise returns null,
     * so callers must null-check the result.
     */
    public Deal filter(Deal deal) {
        if (deal.getMaxAmount() == null)
            return null;
        return deal;
    }
    
    public AccountBudget toAccountBudget(Deal deal) {
        AccountBudget accountBudget = this.accountBudgetRepository
                .findActiveBudgetForAccount(deal.getStartDate(), deal.getCustomer());
        // Only a newly built budget starts at zero consumed. A budget found by the repository
        // keeps its consumed total while the fields below are overwritten.
        if (accountBudget == null) {
            accountBudget = new AccountBudget();
            accountBudget.setConsumed(BigDecimal.ZERO);
        }
        // Customer, dates and budget amount are always taken from the deal, even when the budget
        // came from the repository.
        accountBudget.setAccountId(deal.getCustomer());
        accountBudget.setStartDate(deal.getStartDate());
        accountBudget.setEndDate(deal.getEndDate());
        accountBudget.setBudget(deal.getMaxAmount());
        // Every returned budget is marked ACTIVE, whether it was new or found.
        accountBudget.setStatus(AccountStatus.ACTIVE);
        
        return accountBudget;
    }
}
