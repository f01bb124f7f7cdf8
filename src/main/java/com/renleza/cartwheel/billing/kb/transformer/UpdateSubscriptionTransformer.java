/*
 * Prepares an existing Kill Bill subscription for update from a Cartwheel subscription. It picks
 * the bundle external key: the Cartwheel id for usage or base plans, and the base subscription id
 * for add-ons. It fetches that bundle and finds the target, either the base or standalone entry,
 * or the add-on whose custom field stored under ExtendedKillBillClient.EXTERNAL_KEY equals the
 * Cartwheel id. The fetched object is then modified in place with the new product, billing period,
 * price override and price list and returned, while its category, plan name and account are left
 * as Kill Bill reported them.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.google.common.base.Preconditions;
import com.renleza.cartwheel.billing.client.ExtendedKillBillClient;
import com.renleza.cartwheel.billing.model.BillingPeriodType;
import com.renleza.cartwheel.billing.model.Phase;
import com.renleza.cartwheel.billing.model.PhasePrice;
import com.renleza.cartwheel.billing.model.PhaseType;
import com.renleza.cartwheel.billing.model.PlanType;
import com.renleza.cartwheel.billing.model.ServiceType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.killbill.billing.catalog.api.BillingPeriod;
import org.killbill.billing.catalog.api.ProductCategory;
import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.model.Bundle;
import org.killbill.billing.client.model.CustomField;
import org.killbill.billing.client.model.CustomFields;
import org.killbill.billing.client.model.PhasePriceOverride;
import org.killbill.billing.client.model.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateSubscriptionTransformer {
    private static final Logger log = LoggerFactory.getLogger(UpdateSubscriptionTransformer.class);


    /**
     * Injected by Spring; used for the bundle lookup.
     */
    @Autowired
    KillBillClient killBillClient;

    /**
     * Injected by Spring; reads add-on custom fields to match them to Cartwheel ids.
     */
    @Autowired
    ExtendedKillBillClient extendedKillBillClient;

    public Subscription toKbSubscription(com.renleza.cartwheel.billing.model.Subscription sdpSubscription) throws Exception {

        // Each call looks up its own subscription, assigned only when a match is found.
        Subscription kbSubscription = null;
        UUID subscriptionId = null;
        String externalKey = "";
        log.debug("Trying to get subscription id from KB ");
        // For usage services the plan check is never evaluated, so a usage subscription resolves
        // to its own id without touching the plan price. A plan type that is neither base nor
        // addon keeps the initial key.
        if (sdpSubscription.getService().getBillingType().equals(ServiceType.usage) || sdpSubscription.getPlan_price().getPlan().getType() == PlanType.base) {
            externalKey = sdpSubscription.getId();
        } else if (sdpSubscription.getPlan_price().getPlan().getType() == PlanType.addon) {
            externalKey = sdpSubscription.getBaseSubscription();
        }

        final Bundle bundle = killBillClient.getBundle(externalKey);
        log.debug("subscription id retrieved successfully");
        log.debug("Cartwheel Subscription ID : " + sdpSubscription.getId());
        // The bundle is expected to exist; its subscriptions are scanned for the first BASE or
        // STANDALONE entry.
        if (sdpSubscription.getService().getBillingType().equals(ServiceType.usage) || sdpSubscription.getPlan_price().getPlan().getType() == PlanType.base) {
            for(Subscription subscription : bundle.getSubscriptions()){
                if(subscription.getProductCategory().equals(ProductCategory.BASE) || subscription.getProductCategory().equals(ProductCategory.STANDALONE)){
                    kbSubscription = subscription;
                    break;
                }
            }
        } else if (sdpSubscription.getPlan_price().getPlan().getType() == PlanType.addon) {
            for(Subscription subscription : bundle.getSubscriptions()){
                if(subscription.getProductCategory() == ProductCategory.ADD_ON){
                    // Custom fields are fetched once per add-on, one remote call each. The break
                    // leaves only the field loop, so scanning continues and a later add-on with
                    // the same field value would replace the match.
                    CustomFields customFields = extendedKillBillClient.getSubscriptionCustomFields(subscription.getSubscriptionId());
                    for (CustomField customField : customFields){
                        if (customField.getName().equals(ExtendedKillBillClient.EXTERNAL_KEY) && customField.getValue().equals(sdpSubscription.getId())) {
                            kbSubscription = subscription;
                            break;
                        }
                    }
                }
            }
        }

        // Throws IllegalStateException naming the Cartwheel id when no entry matched, which keeps
        // a null from reaching the setters below.
        Preconditions.checkState(kbSubscription != null, "No Kill Bill subscription matches %s", sdpSubscription.getId());
        log.debug("KB subscription id: " + kbSubscription.getSubscriptionId());
        log.debug("KB Account UUID: " + kbSubscription.getAccountId());

        if (sdpSubscription.getService().getBillingType().equals(ServiceType.subscriptions)) {
            kbSubscription.setProductName(sdpSubscription.getPlan_price().getPlan().getSlug());

            // This is the same final-phase rule used on creation: the first fixed_term or
            // evergreen phase in array order. If there is none, billing period and overrides stay
            // as fetched.
            Phase finalPhase = null;
            int phases_total = sdpSubscription.getPlan_price().getPhases().length;
            for (int i = 0; i < phases_total; i++) {
                if (sdpSubscription.getPlan_price().getPhases()[i].getType().equals(PhaseType.fixed_term) || sdpSubscription.getPlan_price().getPhases()[i].getType().equals(PhaseType.evergreen)) {
                    finalPhase = sdpSubscription.getPlan_price().getPhases()[i];
                    break;
                }
            }
            if (finalPhase != null) {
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


                // Only a recurring override triggers this, and the fixed price comes from the
                // phase's own non-recurring entry. With prices [fixed 10, recurring 5] and
                // override 7, the override carries fixed 10 and recurring 7. If there are several
                // non-recurring entries the last one wins; with none, the fixed price stays null.
                if (sdpSubscription.getOverridePrice() != null) {
                    BigDecimal recurringPrice = null;
                    BigDecimal fixedPrice = null;
                    for (PhasePrice price : finalPhase.getPrices()) {
                        if (price.getType().equals(PhasePrice.PhasePriceType.recurring))
                            recurringPrice = sdpSubscription.getOverridePrice();
                        else
                            fixedPrice = price.getValue();
                    }
                    // The phase type string is the enum name upper-cased: evergreen gives
                    // EVERGREEN and fixed_term gives FIXED_TERM.
                    PhasePriceOverride phasePriceOverride = new PhasePriceOverride(sdpSubscription.getPlan_price().getSlug(), null, finalPhase.getType().name().toUpperCase(), fixedPrice, recurringPrice,
                            null);
                    List<PhasePriceOverride> phasePriceOverrideList = new ArrayList<>();
                    phasePriceOverrideList.add(phasePriceOverride);
                    kbSubscription.setPriceOverrides(phasePriceOverrideList);
                }
            }
        } else if (sdpSubscription.getService().getBillingType().equals(ServiceType.usage)) {
            kbSubscription.setProductName(sdpSubscription.getService().getSlug());
            kbSubscription.setBillingPeriod(BillingPeriod.NO_BILLING_PERIOD);
        }
        // Applied whatever the billing type.
        kbSubscription.setPriceList(sdpSubscription.getPriceList().getSlug());

        return kbSubscription;
    }
}
