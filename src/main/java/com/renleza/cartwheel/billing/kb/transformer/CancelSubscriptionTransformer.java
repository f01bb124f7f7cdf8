/*
 * Builds a Kill Bill cancellation request from a Cartwheel subscription. It chooses a bundle
 * external key by billing and plan type, fetches that bundle, then searches its subscriptions for
 * the matching Kill Bill subscription id. Usage and base subscriptions take the first BASE or
 * STANDALONE entry. Add-ons take the ADD_ON entry whose EXTERNAL_KEY custom field equals the
 * Cartwheel id, which costs one extra client call per add-on. The same type test runs in both
 * stages, so the key choice and the search stay in step. Dates and fixed audit text are then
 * copied onto the request.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.renleza.cartwheel.billing.client.ExtendedKillBillClient;
import com.renleza.cartwheel.billing.kb.model.CancelSubscription;
import com.renleza.cartwheel.billing.model.PlanType;
import com.renleza.cartwheel.billing.model.ServiceType;
import com.renleza.cartwheel.billing.model.Subscription;

import java.util.UUID;

import org.killbill.billing.catalog.api.ProductCategory;
import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.model.Bundle;
import org.killbill.billing.client.model.CustomField;
import org.killbill.billing.client.model.CustomFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CancelSubscriptionTransformer {

	private static final Logger log = LoggerFactory.getLogger(CancelSubscriptionTransformer.class);
 	
	@Autowired
	KillBillClient killBillClient;

	@Autowired
	ExtendedKillBillClient extendedKillBillClient;
	
	public static final String CREATED_BY = "billing-services";
	public static final String REASON = "billing-services";
	public static final String COMMENT = "auto created by camel";

	public CancelSubscription toKbCancelSubscription(Subscription sdpSubscription) throws Exception
	{
		
		CancelSubscription cancelSubscription = new CancelSubscription();
		// subscriptionId stays null when nothing matches. externalKey stays empty when the plan is
		// neither base nor addon and the service is not usage.
		UUID subscriptionId = null;
		String externalKey = "";

		log.debug("Trying to get subscription id from KB ");

		// Usage and base subscriptions own their bundle; add-ons live in the base subscription's bundle
		if(sdpSubscription.getService().getBillingType().equals(ServiceType.usage) || sdpSubscription.getPlan_price().getPlan().getType() == PlanType.base){
			// The usage test comes first, so a usage service with an addon plan is handled as a
			// base subscription and keyed by its own id.
			externalKey = sdpSubscription.getId();
		}else if(sdpSubscription.getPlan_price().getPlan().getType() == PlanType.addon){
			externalKey = sdpSubscription.getBaseSubscription();
		}

		Bundle bundle = killBillClient.getBundle(externalKey);
		log.debug("subscription id retrieved successfully");
        log.debug("Cartwheel Subscription ID : "+sdpSubscription.getId());

		if(sdpSubscription.getService().getBillingType().equals(ServiceType.usage) || sdpSubscription.getPlan_price().getPlan().getType() == PlanType.base) {
			// The break keeps the first match, so if a bundle holds several BASE or STANDALONE
			// entries, their order in getSubscriptions decides which one is used.
			for (org.killbill.billing.client.model.Subscription subscription : bundle.getSubscriptions()) {
				if (subscription.getProductCategory().equals(ProductCategory.BASE) || subscription.getProductCategory().equals(ProductCategory.STANDALONE)) {
					subscriptionId = subscription.getSubscriptionId();
					break;
				}
			}
		}else if(sdpSubscription.getPlan_price().getPlan().getType() == PlanType.addon){
			for (org.killbill.billing.client.model.Subscription subscription : bundle.getSubscriptions()) {
				if (subscription.getProductCategory() == ProductCategory.ADD_ON) {
					CustomFields customFields = extendedKillBillClient.getSubscriptionCustomFields(subscription.getSubscriptionId());
					for(CustomField customField : customFields){
						// This break leaves only the custom-field loop; the outer loop goes on
						// checking the remaining add-ons. When no add-on matches, externalKey
						// keeps the base subscription id.
						if(customField.getName().equals(ExtendedKillBillClient.EXTERNAL_KEY) && customField.getValue().equals(sdpSubscription.getId())) {
							subscriptionId = subscription.getSubscriptionId();
							externalKey = sdpSubscription.getId();
							break;
						}
					}

				}
			}
		}
		log.debug("KB subscription id: "+ subscriptionId);
		cancelSubscription.setSubscriptionId(subscriptionId);
		// Sent as the enum constant's name.
		cancelSubscription.setServiceType(sdpSubscription.getService().getBillingType().name());
		// The effective cancellation time is the Cartwheel cancellation time plus two days; for
		// example, a cancellation at time T is sent as T plus 48 hours. getCanceledAt must be
		// non-null.
		cancelSubscription.setDateTime(sdpSubscription.getCanceledAt().plusDays(2));
		cancelSubscription.setCreatedBy(CREATED_BY);
		cancelSubscription.setReason(REASON);
		cancelSubscription.setComment(COMMENT);
		cancelSubscription.setExternalKey(externalKey);
		// Both optional values are left unset on the request when absent, and toLocalDate drops
		// the time of day from the commitment end.
		if(sdpSubscription.getCommitmentEndDate() != null){
		    	cancelSubscription.setCommitmentEndDate(sdpSubscription.getCommitmentEndDate().toLocalDate());
		}
		if(sdpSubscription.getInstallmentsSettlement() != null) {
		    	cancelSubscription.setSettleInstallments(sdpSubscription.getInstallmentsSettlement());
		}

		return cancelSubscription;
	}
	
	
	
}
