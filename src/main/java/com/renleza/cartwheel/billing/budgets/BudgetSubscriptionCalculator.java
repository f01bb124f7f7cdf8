/*
 * Estimates what a subscription would cost from today until a budget's end date, then adds the
 * budget's stored prediction. Fixed-term phases add only fixed prices, or the subscription's
 * override fixed price. Evergreen phases add the recurring price times the billing periods left,
 * plus fixed prices. Periods are approximated as 30, 90, 180 or 365 days.
 */
package com.renleza.cartwheel.billing.budgets;

import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.model.Phase;
import com.renleza.cartwheel.billing.model.PhasePrice;
import com.renleza.cartwheel.billing.model.PhaseType;
import com.renleza.cartwheel.billing.model.Subscription;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.springframework.stereotype.Component;

@Component
public class BudgetSubscriptionCalculator {
    public static final double MONTHLY_UNIT = 30d;
    public static final double QUARTERLY_UNIT = 90d;
    public static final double BIANNUAL_UNIT = 180d;
    public static final double ANNUAL_UNIT = 365d;

    /**
     * Example: 45 days left, monthly, a recurring price of 10 and a fixed price of 5 give 2 × 10 +
     * 5 = 25.
     */
    private BigDecimal calculateBillingPeriod(Phase phase, AccountBudget accountBudget, BigDecimal overridePrice, BigDecimal overrideFixedPrice) {
        LocalDate today = LocalDate.now();
        double period = 0;
        BigDecimal amount = BigDecimal.ZERO;
        long daysToEndDeal = today.until(accountBudget.getEndDate(), ChronoUnit.DAYS);
        switch (phase.getBilling_period()) {
            case monthly:
                // The ceiling counts a partial period as a whole one: 45 days is ceil(1.5), so 2.
                // Past the end date the day count is negative and gives zero or fewer periods.
                period = Math.ceil(daysToEndDeal / MONTHLY_UNIT);
                break;
            case quarterly:
                period = Math.ceil(daysToEndDeal / QUARTERLY_UNIT);
                break;
            case biannual:
                period = Math.ceil(daysToEndDeal / BIANNUAL_UNIT);
                break;
            case annual:
                period = Math.ceil(daysToEndDeal / ANNUAL_UNIT);
                break;
            default:
                // Any other billing period leaves period at 0, so recurring prices add nothing,
                // while fixed prices still count.
                break;
        }
        BigDecimal billing_periods = new BigDecimal(Math.round(period));

        // An override price replaces every price of the phase. The override fixed price is added
        // only together with it; without an override price, the phase's own fixed prices apply
        // even if an override fixed price is set.
        if (overridePrice != null) {
            amount = overridePrice.multiply(billing_periods);
            if (overrideFixedPrice != null) {
                amount = amount.add(overrideFixedPrice);
            }
        } else {
            for (PhasePrice phasePrice :
                    phase.getPrices()) {
                if (phasePrice.getType() == PhasePrice.PhasePriceType.recurring) {
                    amount = amount.add(phasePrice.getValue().multiply(billing_periods));
                } else if (phasePrice.getType() == PhasePrice.PhasePriceType.fixed) {
                    amount = amount.add(phasePrice.getValue());
                }
            }
        }

        return amount;
    }

    private BigDecimal calculatePrice(Subscription subscription, AccountBudget accountBudget) {
        BigDecimal amount = BigDecimal.ZERO;
        for (Phase phase :
                subscription.getPlan_price().getPhases()) {
            if (phase.getType() == PhaseType.fixed_term) {
                // The override fixed price is added once for each fixed-term phase, and the
                // recurring prices of these phases are never counted.
                if (subscription.getOverrideFixedPrice() != null) {
                    amount = amount.add(subscription.getOverrideFixedPrice());
                } else {
                    for (PhasePrice phasePrice : phase.getPrices()) {
                        if (phasePrice.getType() == PhasePrice.PhasePriceType.fixed) {
                            amount = amount.add(phasePrice.getValue());
                        }
                    }
                }
            } else if (phase.getType() == PhaseType.evergreen) {
                // Phases of any other type add nothing.
                amount = amount.add(calculateBillingPeriod(phase, accountBudget, subscription.getOverridePrice(), subscription.getOverrideFixedPrice()));
            }
        }

        return amount;
    }

    public BigDecimal calculate(AccountBudget accountBudget, Subscription subscription) {
        BigDecimal amount = calculatePrice(subscription, accountBudget);
        // Before the forecast calculator has stored a prediction, this returns the subscription
        // cost alone.
        if (accountBudget.getPredicted() != null) {
            amount = amount.add(accountBudget.getPredicted());
        }

        return amount;
    }
}
