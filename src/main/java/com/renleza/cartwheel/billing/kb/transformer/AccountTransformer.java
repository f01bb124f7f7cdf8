/*
 * Turns Cartwheel accounts, either directly or through an agreement, into the map a Kill Bill
 * account-creation step consumes, and looks existing accounts up by the Cartwheel id. The
 * Cartwheel id is written as the Kill Bill external key, and getKbAccount queries by that same
 * string, so the two methods must keep the same id format. Customer identity values go into custom
 * fields rather than account columns.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.renleza.cartwheel.billing.model.CartwheelAccount;
import com.renleza.cartwheel.billing.model.CartwheelAgreement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.Header;
import org.killbill.billing.ObjectType;
import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.CustomField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountTransformer {

	/**
	 * Parsed with UUID.fromString on each call to toKbAccount and attached to new accounts as tag
	 * ids.
	 */
	public static String OVERDUE_ENFORCEMENT_OFF = "00000000-0000-0000-0000-000000000003";
	public static String MANUAL_PAY = "00000000-0000-0000-0000-000000000005";

	public static String INTERNAL_ACCOUNT = "INTERNAL";

	@Autowired
	private KillBillClient killBillClient;

	/**
	 * Returns a raw map keyed account, customFields, createdBy, reason, comment and tags;
	 * consumers read the values by these exact keys. Each custom field sets only the object type,
	 * name and value, and passes null for the other arguments.
	 */
	public Map toKbAccount(CartwheelAccount cartwheelAccount)
	{

		Account account = new Account();
		account.setExternalKey(String.valueOf(cartwheelAccount.getId()));
		account.setName(cartwheelAccount.getName());
		account.setCurrency(cartwheelAccount.getCurrency());
		account.setEmail(cartwheelAccount.getEmail());
		account.setPhone(cartwheelAccount.getMobile_no());
        account.setCountry(cartwheelAccount.getCountry());
        account.setBillCycleDayLocal(cartwheelAccount.getBillCycleDay());
		List<CustomField> customFields = new ArrayList<CustomField>();
		customFields.add(
			new CustomField(
					null,
					null,
					ObjectType.ACCOUNT,
					"customerIdType",
					cartwheelAccount.getCustomer_id_type(),
					null
			)
		);
		customFields.add(
				new CustomField(
						null,
						null,
						ObjectType.ACCOUNT,
						"customerNumber",
						cartwheelAccount.getCustomer_number(),
						null
				)
		);
		customFields.add(
				new CustomField(
						null,
						null,
						ObjectType.ACCOUNT,
						"customerId",
						cartwheelAccount.getCustomer_id(),
						null
				)
		);
		Map<String,Object> accountInfo = new HashMap<>();
		accountInfo.put("account", account);
		accountInfo.put("customFields", customFields);
		accountInfo.put("createdBy","billing-services");
		accountInfo.put("reason","new account in SDP");
		accountInfo.put("comment","auto created by camel");
		// The list stays empty for INTERNAL accounts. The comparison is case-sensitive, so an id
		// type of "internal" still gets both tags, and a null id type throws NullPointerException.
		Collection<UUID> tags = new ArrayList<UUID>();

		// Non-internal accounts get the overdue-enforcement-off and manual-pay tags
		if(!cartwheelAccount.getCustomer_id_type().equals(INTERNAL_ACCOUNT))
		{
		    tags.add(UUID.fromString(OVERDUE_ENFORCEMENT_OFF));
		    tags.add(UUID.fromString(MANUAL_PAY));
        }

		accountInfo.put("tags", tags);

		return accountInfo;
	}

    /**
     * Only the agreement's account is used; nothing else in the agreement reaches Kill Bill.
     */
    public Map toKbAccount(CartwheelAgreement body) {
	    return toKbAccount(body.getAccount());
    }

	/**
	 * Camel binds the cartwheelAccountId message header to the parameter, and it is passed to Kill
	 * Bill as the account's external key.
	 */
	public Account getKbAccount(@Header("cartwheelAccountId") String cartwheelAccountId) throws KillBillClientException {
		return killBillClient.getAccount(cartwheelAccountId);
	}
}
