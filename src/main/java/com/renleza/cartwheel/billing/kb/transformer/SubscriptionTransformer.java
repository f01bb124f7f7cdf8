/*
 * Turns a Cartwheel subscription into the inputs needed to create it in Kill Bill, returned as a
 * map. It first resolves the Kill Bill account from the customer id and refuses a subscription
 * whose id already has a bundle. It then builds a Kill Bill Subscription whose category, product,
 * plan, billing period and price overrides depend on whether the service is billed as
 * subscriptions or usage, with getKbType converting the final phase's type for the override.
 * Installment plans are validated and passed along beside the subscription, its id, start date and
 * site domain.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.renleza.cartwheel.billing.kb.AccountDoesNotExistException;
import com.renleza.cartwheel.billing.model.BillingPeriodType;
import com.renleza.cartwheel.billing.model.InstallmentPlan;
import com.renleza.cartwheel.billing.model.Phase;
import com.renleza.cartwheel.billing.model.PhaseType;
import com.renleza.cartwheel.billing.model.PlanType;
import com.renleza.cartwheel.billing.model.ServiceType;
import com.renleza.cartwheel.billing.model.Subscription;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.killbill.billing.catalog.api.BillingPeriod;
import org.killbill.billing.catalog.api.ProductCategory;
import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.Bundle;
import org.killbill.billing.client.model.PhasePriceOverride;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionTransformer {
    private static final Logger log = LoggerFactory.getLogger(SubscriptionTransformer.class);

    /**
     * Injected by Spring; used for the account and bundle lookups.
     */
    @Autowired
    KillBillClient killBillClient;

    /**
     * Callers read the map keys subscription, subscriptionId, subscriptionDate and site, plus
     * installmentPlans only when at least one plan exists.
     */
    public Map<String, Object> toKbSubscription(Subscription sdpSubscription) throws Exception {

        Map<String, Object> subscriptionInfo = new HashMap<>();
        log.debug("Trying to get KB Account UUID from Cartwheel Account ID (external key)");
        Account account = killBillClient.getAccount(sdpSubscription.getCustomer().getId());
        if (account == null)
            throw new AccountDoesNotExistException("Account not found account id: " + sdpSubscription.getCustomer().getId());
        // The Cartwheel subscription id is looked up as a bundle key; any existing bundle means
        // this id was already created, so the call fails before anything is built.
        final Bundle bundle = killBillClient.getBundle(sdpSubscription.getId());
        if (bundle != null) throw new RuntimeException("Duplicated subscription ");
        log.debug("KB Account UUID retrieved successfully");
        log.debug("Cartwheel Account ID (external key): " + sdpSubscription.getCustomer().getId());
        log.debug("KB Account UUID: " + account.getAccountId());

        org.killbill.billing.client.model.Subscription kbSubscription = new org.killbill.billing.client.model.Subscription();
        kbSubscription.setExternalKey(sdpSubscription.getId());
        kbSubscription.setAccountId(account.getAccountId());

        if (sdpSubscription.getService().getBillingType().equals(ServiceType.subscriptions)) {
            if (sdpSubscription.getPlan_price().getPlan().getType().equals(PlanType.base))
                kbSubscription.setProductCategory(ProductCategory.BASE);
            else {
                kbSubscription.setProductCategory(ProductCategory.ADD_ON);
                // Base and usage subscriptions keep their own id as external key, but an add-on
                // takes its base subscription's id, the same key the base was created with.
                kbSubscription.setExternalKey(sdpSubscription.getBaseSubscription());
            }
            kbSubscription.setProductName(sdpSubscription.getPlan_price().getPlan().getSlug());
            kbSubscription.setPlanName(sdpSubscription.getPlan_price().getSlug());

            // The final phase is the first phase, in array order, of type fixed_term or evergreen;
            // trial and discount phases before it are skipped. With phases [trial, evergreen,
            // fixed_term] it is the evergreen one. If none matches, billing period and price
            // overrides stay unset.
            Phase finalPhase = null;
            int phases_total = sdpSubscription.getPlan_price().getPhases().length;
            for (int i = 0; i < phases_total; i++) {
                if (sdpSubscription.getPlan_price().getPhases()[i].getType().equals(PhaseType.fixed_term) || sdpSubscription.getPlan_price().getPhases()[i].getType().equals(PhaseType.evergreen)) {
                    finalPhase = sdpSubscription.getPlan_price().getPhases()[i];
                    break;
                }
            }
            if (finalPhase != null) {
                // Periods other than the four listed map to NO_BILLING_PERIOD.
                if (finalPhase.getBilling_period().equals(BillingPeriodType.monthly))
                    kbSubscription.setBillingPeriod(BillingPeriod.MONTHLY);
                else if (finalPhase.getBilling_period().equals(BillingPeriodType.quarterly))
                    kbSubscription.setBillingPeriod(BillingPeriod.QUARTERLY);
                else if (finalPhase.getBilling_period().equals(BillingPeriodType.biannual))
                    kbSubscription.setBillingPeriod(BillingPeriod.BIANNUAL);
                else if (finalPhase.getBilling_period().equals(BillingPeriodType.annual))
                    kbSubscription.setBillingPeriod(BillingPeriod.ANNUAL);
                else
                    kbSubscription.setBillingPeriod(BillingPeriod.NO_BILLING_PERIOD);

                // One override is built when either override price is set, and the unset one is
                // passed as null. getKbType cannot return null here because the final phase is
                // always fixed_term or evergreen, so the toString call always has a value.
                if (sdpSubscription.getOverridePrice() != null || sdpSubscription.getOverrideFixedPrice() != null) {
                    BigDecimal recurringPrice = sdpSubscription.getOverridePrice();
                    BigDecimal fixedPrice = sdpSubscription.getOverrideFixedPrice();
                    PhasePriceOverride phasePriceOverride = new PhasePriceOverride(sdpSubscription.getPlan_price().getSlug(), null, getKbType(finalPhase.getType()).toString(), fixedPrice, recurringPrice,
                            null);
                    List<PhasePriceOverride> phasePriceOverrideList = new ArrayList<>();
                    phasePriceOverrideList.add(phasePriceOverride);
                    kbSubscription.setPriceOverrides(phasePriceOverrideList);

                }
            }
        } else if (sdpSubscription.getService().getBillingType().equals(ServiceType.usage)) {
            // Usage services become standalone products named by the service slug, with no plan
            // name and no billing period. A billing type matching neither branch leaves category,
            // product and period unset.
            kbSubscription.setProductCategory(ProductCategory.STANDALONE);
            kbSubscription.setProductName(sdpSubscription.getService().getSlug());
            kbSubscription.setBillingPeriod(BillingPeriod.NO_BILLING_PERIOD);
        }
        // Every plan must have a positive duration and a positive full price; a duration of 0 or a
        // price of 0.00 throws, and nothing is returned. Once all plans pass, the whole array is
        // passed through unchanged.
        if (sdpSubscription.getInstallmentPlans() != null && sdpSubscription.getInstallmentPlans().length > 0) {
            for (InstallmentPlan plan : sdpSubscription.getInstallmentPlans()) {
                if (plan.getDuration() <= 0) {
                    throw new RuntimeException("Installments months must be greater than zero");
                }
                if (plan.getFullPrice().compareTo(BigDecimal.ZERO) <= 0) {
                    throw new RuntimeException("Installments price must be greater than zero");
                }
            }
            subscriptionInfo.put("installmentPlans", sdpSubscription.getInstallmentPlans());
        }
        // The price list is set for every billing type.
        kbSubscription.setPriceList(sdpSubscription.getPriceList().getSlug());
        subscriptionInfo.put("subscription", kbSubscription);
        subscriptionInfo.put("subscriptionId", sdpSubscription.getId());
        subscriptionInfo.put("subscriptionDate", sdpSubscription.getStart());
        subscriptionInfo.put("site", sdpSubscription.getCustomer().getSite().getDomain());

        return subscriptionInfo;
    }

    /**
     * Maps the four Cartwheel phase types to Kill Bill's, with fixed_term becoming FIXEDTERM. Any
     * other value, including null, returns null, since each check calls equals on the constant.
     */
    public org.killbill.billing.catalog.api.PhaseType getKbType(PhaseType phaseType) {
        if (PhaseType.evergreen.equals(phaseType))
            return org.killbill.billing.catalog.api.PhaseType.EVERGREEN;
        if (PhaseType.fixed_term.equals(phaseType))
            return org.killbill.billing.catalog.api.PhaseType.FIXEDTERM;
        if (PhaseType.discount.equals(phaseType))
            return org.killbill.billing.catalog.api.PhaseType.DISCOUNT;
        if (PhaseType.trial.equals(phaseType))
            return org.killbill.billing.catalog.api.PhaseType.TRIAL;
        return null;
    }


}
