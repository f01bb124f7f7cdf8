/*
 * Converts Cartwheel payment-method models into Kill Bill client objects. toCustomer copies only
 * the account id into a new Customer with no remote call. toKbPaymentMethod first fetches the Kill
 * Bill account through the injected client and rejects a missing one. It then builds a default
 * payment method tied to that account, whose plugin properties carry the card token, holder name,
 * number and expiry date.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.renleza.cartwheel.billing.kb.AccountDoesNotExistException;
import com.renleza.cartwheel.billing.model.Customer;
import com.renleza.cartwheel.billing.model.PaymentMethod;
import com.renleza.cartwheel.billing.model.STSPaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.PaymentMethodPluginDetail;
import org.killbill.billing.client.model.PluginProperty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaymentMethodTransformer {
    /**
     * Injected by Spring; used only by toKbPaymentMethod to resolve the account.
     */
    @Autowired
    KillBillClient killBillClient;

    /**
     * Builds a Customer whose id is the payment method's account id; no other Customer field is
     * set.
     */
    public Customer toCustomer(PaymentMethod paymentMethod){
        Customer customer=new Customer();
        customer.setId(paymentMethod.getAccountId());
        return customer;
    }

    public org.killbill.billing.client.model.PaymentMethod toKbPaymentMethod(STSPaymentMethod sdpPaymentMethod) throws Exception {

        // The account id comes straight from the Cartwheel object, and a null result stops the
        // call before any payment-method object is built.
        Account account = killBillClient.getAccount(sdpPaymentMethod.getAccountId());
        if (account == null) throw new AccountDoesNotExistException("Account not found account id: "+sdpPaymentMethod.getAccountId());

        org.killbill.billing.client.model.PaymentMethod paymentMethod = new org.killbill.billing.client.model.PaymentMethod();
        // Takes the id from the fetched Account, not from the input object.
        paymentMethod.setAccountId(account.getAccountId());
        paymentMethod.setIsDefault(true);
        PaymentMethodPluginDetail paymentMethodPluginDetail = new PaymentMethodPluginDetail();
        paymentMethodPluginDetail.setIsDefaultPaymentMethod(false);
        List<PluginProperty> pluginPropertyList = new ArrayList<>();
        pluginPropertyList.add(new PluginProperty("token", sdpPaymentMethod.getCcToken(), false));
        pluginPropertyList.add(new PluginProperty("cc_holder_name", sdpPaymentMethod.getCcHolderName(), false));
        pluginPropertyList.add(new PluginProperty("cc_card_number", sdpPaymentMethod.getCcCardNumber(), false));
        pluginPropertyList.add(new PluginProperty("cc_exp_date", sdpPaymentMethod.getCcExpDate(), false));
        paymentMethodPluginDetail.setProperties(pluginPropertyList);
        paymentMethod.setPluginInfo(paymentMethodPluginDetail);
        // The four property keys and the plugin name are fixed strings, so renaming any of them
        // changes what the named plugin receives.
        paymentMethod.setPluginName("kb-sts-payment-plugin");

        return paymentMethod;
    }

 }
