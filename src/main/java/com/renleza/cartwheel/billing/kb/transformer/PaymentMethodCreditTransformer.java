/*
 * Prepares Kill Bill input for a Cartwheel credit in two steps. The first looks the account up by
 * its Cartwheel id and, only when it is missing, adds the AccountTransformer creation map. The
 * second needs the account to exist and builds a default payment method for the
 * kb-credit-payment-plugin carrying the credit amount. Both look the account up by the same
 * external key that AccountTransformer writes.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.renleza.cartwheel.billing.kb.AccountDoesNotExistException;
import com.renleza.cartwheel.billing.model.CartwheelCredit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.PaymentMethod;
import org.killbill.billing.client.model.PaymentMethodPluginDetail;
import org.killbill.billing.client.model.PluginProperty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaymentMethodCreditTransformer {

    @Autowired
    KillBillClient killBillClient;
    
    @Autowired
    AccountTransformer accountTransformer;

    /**
     * The map always holds an account key: the creation map when Kill Bill has no account with
     * this external key, or null otherwise. The credit itself is passed along unchanged.
     */
    public Map toKbAccount(CartwheelCredit credit) throws Exception {
        Map<String,Object> map = new HashMap<>();
        // Include the account data to create only when the account does not exist yet
        Account account = killBillClient.getAccount(credit.getAccount().getId()+"");
        if(account == null){
            map.put("account",accountTransformer.toKbAccount(credit.getAccount()));
        }else{
            map.put("account",null);
        }
        map.put("credit", credit);
        return map;
    }

    /**
     * Throws AccountDoesNotExistException when no account is found; the message reports the
     * customer id rather than the id used for the lookup. The method is marked default both on the
     * payment method and on its plugin detail.
     */
    public PaymentMethod toKbPaymentMethod(CartwheelCredit credit) throws Exception {
        Account account = killBillClient.getAccount(credit.getAccount().getId()+"");
        if(account == null){
            throw new AccountDoesNotExistException("Account not found account id: "+credit.getAccount().getCustomer_id());
        }
        PaymentMethod kbPaymentMethod = new PaymentMethod();
        kbPaymentMethod.setAccountId(account.getAccountId());
        kbPaymentMethod.setIsDefault(true);

        PaymentMethodPluginDetail paymentMethodPluginDetail = new PaymentMethodPluginDetail();
        paymentMethodPluginDetail.setIsDefaultPaymentMethod(true);
        List<PluginProperty> pluginPropertyList = new ArrayList<>();
        // The amount travels as text through its toString, and it is the only plugin property set.
        pluginPropertyList.add(new PluginProperty("amount",credit.getAmount().toString(),false));
        paymentMethodPluginDetail.setProperties(pluginPropertyList);
        kbPaymentMethod.setPluginInfo(paymentMethodPluginDetail);

        kbPaymentMethod.setPluginName("kb-credit-payment-plugin");
        return kbPaymentMethod;
    }

}
