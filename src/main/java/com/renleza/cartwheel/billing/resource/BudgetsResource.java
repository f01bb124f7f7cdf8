/*
 * Dry-run endpoint that reports what an account's budget amount would be with a proposed
 * subscription, and whether that amount reaches the budget's threshold. It loads the budget active
 * today, hands it with the subscription to the subscription calculator, and compares the result
 * with the threshold the forecast calculator derives from the budget value. The response holds the
 * computed amount and the reached flag.
 */
package com.renleza.cartwheel.billing.resource;

import com.renleza.cartwheel.billing.budgets.AccountBudgetForecastCalculator;
import com.renleza.cartwheel.billing.budgets.BudgetSubscriptionCalculator;
import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.model.Budget;
import com.renleza.cartwheel.billing.model.Subscription;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/budgets")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Account Resource", produces = MediaType.APPLICATION_JSON)
public class BudgetsResource {
    @Autowired
    BudgetSubscriptionCalculator budgetSubscriptionCalculator;
    @Autowired
    AccountBudgetRepository accountBudgetRepository;
    @Autowired
    AccountBudgetForecastCalculator accountBudgetForecastCalculator;

    @POST
    @Path("/{AccountId}/dry-run")
    @ApiOperation(value = "get the budget with the new subscription ",
            response = Budget.class)
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Account not found")})
    public Budget getBudgetWithNewSubscription(@PathParam("AccountId") int accountId, Subscription subscription) {
        AccountBudget accountBudget =
                accountBudgetRepository.findActiveBudgetForAccount(LocalDate.now(), accountId);
        // With no budget active today the request ends in 404 before any calculation.
        if (accountBudget == null)
            throw new WebApplicationException(Response.Status.NOT_FOUND);

        Budget budget = new Budget();
        BigDecimal amount = budgetSubscriptionCalculator.calculate(accountBudget, subscription);
        budget.setAmount(amount);

        // compareTo ignores scale, so 100.0 against a threshold of 100.00 gives 0 and counts as
        // reached, while 99.99 gives a negative result and false. Reaching the threshold exactly
        // is treated the same as exceeding it.
        int compare = amount.compareTo(accountBudgetForecastCalculator.getThreshold(accountBudget.getBudget()));
        if (compare >= 0) {
            budget.setReachedMaxAmount(true);
        } else {
            budget.setReachedMaxAmount(false);
        }

        return budget;
    }
}
