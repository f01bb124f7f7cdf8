/*
 * Maps the Cartwheel premium-support model onto the Kill Bill-side PremiumSupport: the id becomes
 * a string, the status its toString text, and subscription and customer Integers.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.renleza.cartwheel.billing.kb.model.PremiumSupport;

import org.springframework.stereotype.Component;

@Component
public class PremiumSupportTransformer {
    public PremiumSupport toKbPremiumSupport(com.renleza.cartwheel.billing.model.PremiumSupport body){
        PremiumSupport premiumSupport=new PremiumSupport();
        premiumSupport.setId(String.valueOf(body.getId()));
        premiumSupport.setStartDate(body.getStartDate());
        // The end date is copied only when present, so an open-ended record leaves the target's
        // end date at its default.
        if(body.getEndDate() != null)
            premiumSupport.setEndDate(body.getEndDate());
        premiumSupport.setStatus(body.getStatus().toString());
        premiumSupport.setSubscriptionId(Integer.valueOf(body.getSubscription()));
        premiumSupport.setCustomerId(Integer.valueOf(body.getCustomer()));
        return premiumSupport;
    }
}
