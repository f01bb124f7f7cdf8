/*
 * JAX-RS endpoints under /accounts that read account data from the billing server and from a
 * second services client, plus a budget lookup from the repository. Payment methods and payments
 * merge both sources: billing-server entries become STS credit cards built from plugin properties,
 * and the services client supplies the STC entries. In most methods the account lookup runs first,
 * so its failure ends the request before anything else is fetched. Methods that catch client
 * failures rethrow them as APIError, while the others let KillBillClientException propagate.
 */
package com.renleza.cartwheel.billing.resource;

import com.renleza.cartwheel.billing.client.ExtendedKillBillClient;
import com.renleza.cartwheel.billing.client.STCServicesClient;
import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.dto.InstallmentPlan;
import com.renleza.cartwheel.billing.exceptions.APIError;
import com.renleza.cartwheel.billing.kb.model.KBPayment;
import com.renleza.cartwheel.billing.serializer.CCPaymentSerializer;
import com.renleza.cartwheel.billing.serializer.PaymentMethodSerializer;
import com.renleza.cartwheel.billing.serializer.PaymentSerializer;
import com.renleza.cartwheel.billing.serializer.STCPaymentSerializer;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.RequestOptions;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.Invoices;
import org.killbill.billing.client.model.Payment;
import org.killbill.billing.client.model.PaymentMethod;
import org.killbill.billing.client.model.PaymentMethods;
import org.killbill.billing.client.model.Payments;
import org.killbill.billing.client.model.PluginProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import retrofit.Call;

@Component
@Path("/accounts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Account Resource", produces = MediaType.APPLICATION_JSON)
public class AccountResource {
    private static final Logger log = LoggerFactory.getLogger(AccountResource.class);
    /**
     * The repository is injected into this field, while the three clients come in through the
     * constructor.
     */
    @Autowired
    AccountBudgetRepository accountBudgetRepository;
    private KillBillClient killBillClient;
    private ExtendedKillBillClient extendedKillBillClient;
    private STCServicesClient stcServicesClient;

    @Autowired
    public AccountResource(KillBillClient killBillClient, STCServicesClient stcServicesClient, ExtendedKillBillClient extendedKillBillClient) {
        this.killBillClient = killBillClient;
        this.stcServicesClient = stcServicesClient;
        this.extendedKillBillClient = extendedKillBillClient;
    }

    @GET
    @Path("/{Id}/invoices")
    public Invoices getAccountInvoices(@PathParam("Id") String accountId) throws KillBillClientException {
        Account account = this.killBillClient.getAccount(accountId); // to check that the account exists
        // Uses the ID from the fetched account rather than the raw path string.
        return this.killBillClient.getInvoicesForAccount(account.getAccountId());
    }

    @GET
    @Path("/{Id}/budget")
    public AccountBudget getAccountBudget(@PathParam("Id") Integer accountId) {
        // The budget that counts is whichever one the repository matches as active on today's
        // local date.
        LocalDateTime today = LocalDateTime.now();
        AccountBudget budget =
                accountBudgetRepository.findActiveBudgetForAccount(today.toLocalDate(), accountId);
        // No active budget for today gives 404.
        if (budget == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return budget;
    }

    /**
     * Builds one list from two sources. First come the billing-server methods, each fetched a
     * second time with plugin info to read card details, then the services-client methods. An
     * unsuccessful services response, an IOException or a GeneralSecurityException becomes
     * APIError, and the billing-server entries already built are discarded.
     */
    @GET
    @Path("/{Id}/payment-methods")
    @ApiOperation(value = "View payment methods for account",
            response = PaymentMethodSerializer.class,
            responseContainer = "List")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Account not found")})
    public List<PaymentMethodSerializer> getPaymentMethodsInfo(@PathParam("Id") String accountId) throws KillBillClientException {
        Account account = this.killBillClient.getAccount(accountId); // to check that the account exists
        PaymentMethods stsPaymentMethods = this.killBillClient.getPaymentMethodsForAccount(account.getAccountId());
        List<PaymentMethodSerializer> paymentMethods = new ArrayList<>();
        for (PaymentMethod stsPaymentMethod : stsPaymentMethods) {
            PaymentMethodSerializer paymentMethodSerializer = new PaymentMethodSerializer();
            paymentMethodSerializer.setId(stsPaymentMethod.getPaymentMethodId().toString());
            // The account ID echoes the path value, not the ID of the fetched account.
            paymentMethodSerializer.setAccountId(accountId);
            paymentMethodSerializer.setIsDefault(stsPaymentMethod.getIsDefault());
            // Every billing-server method is labelled STS and CreditCard, whatever its plugin.
            paymentMethodSerializer.setPartnerId("STS");
            paymentMethodSerializer.setType("CreditCard");
            Map<String, String> details = new HashMap<>();
            // One extra call per method: the list entries are refetched with plugin info so the
            // properties below are present.
            PaymentMethod paymentMethod = this.killBillClient.getPaymentMethod(stsPaymentMethod.getPaymentMethodId(), true);
            // Only these four keys are read and all others are ignored; a missing key leaves it
            // out of details.
            for (PluginProperty pluginProperty : paymentMethod.getPluginInfo().getProperties()) {
                if (pluginProperty.getKey().equals("cc_holder_name")) {
                    details.put("cc_holder_name", pluginProperty.getValue());
                } else if (pluginProperty.getKey().equals("cc_card_number")) {
                    details.put("cc_card_number", pluginProperty.getValue());
                } else if (pluginProperty.getKey().equals("cc_exp_date")) {
                    details.put("cc_exp_date", pluginProperty.getValue());
                } else if (pluginProperty.getKey().equals("created_date")) {
                    // A new formatter for each value keeps the non-thread-safe SimpleDateFormat
                    // local. The kk pattern takes hours 1 to 24 and is read as UTC. On a parse
                    // failure the stack trace is printed and createdAt stays unset, and the
                    // request goes on.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date date = df.parse(pluginProperty.getValue());
                        paymentMethodSerializer.setCreatedAt(OffsetDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            paymentMethodSerializer.setDetails(details);
            paymentMethods.add(paymentMethodSerializer);
        }

        try {
            // execute runs the services call synchronously, and its checked exceptions are caught
            // at the end of the method.
            Call<List<com.renleza.cartwheel.billing.model.PaymentMethod>> call = this.stcServicesClient.getPaymentMethods(accountId);
            retrofit.Response<List<com.renleza.cartwheel.billing.model.PaymentMethod>> response = call.execute();
            if (!response.isSuccess()) {
                throw new APIError();
            }
            for (com.renleza.cartwheel.billing.model.PaymentMethod paymentMethod : response.body()) {
                PaymentMethodSerializer paymentMethodSerializer = new PaymentMethodSerializer();
                paymentMethodSerializer.setId(paymentMethod.getId());
                paymentMethodSerializer.setAccountId(accountId);
                // Only Active status marks an STC method as default; any other status gives false.
                if (paymentMethod.getStatus().equals(com.renleza.cartwheel.billing.model.PaymentMethod.Status.Active)) {
                    paymentMethodSerializer.setIsDefault(true);
                } else {
                    paymentMethodSerializer.setIsDefault(false);
                }
                paymentMethodSerializer.setPartnerId("STC");
                paymentMethodSerializer.setType(paymentMethod.getType().toString());
                paymentMethodSerializer.setDetails(paymentMethod.getDetails());
                paymentMethodSerializer.setCreatedAt(paymentMethod.getCreatedAt());
                paymentMethods.add(paymentMethodSerializer);
            }
            return paymentMethods;
        } catch (IOException e) {
            throw new APIError();
        } catch (GeneralSecurityException e) {
            throw new APIError();
        }
    }

    /**
     * Asks the billing server to pay every unpaid invoice of the account, audited as
     * billing-services. Every exception, including a failed account lookup, is replaced by
     * APIError, so the declared KillBillClientException never leaves this method.
     */
    @POST
    @Path("/{Id}/invoicePayments")
    @ApiOperation("Trigger payment for all unpaid invoices")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid account id supplied"),
            @ApiResponse(code = 404, message = "Account not found")})
    public void payAllInvoices(
            @PathParam("Id") String accountId
    ) throws KillBillClientException {
        try {
            Account account = this.killBillClient.getAccount(accountId);
            this.killBillClient.payAllInvoices(account.getAccountId(), false, null, "billing-services", null, null);

        } catch (Exception ex) {

            throw new APIError();
        }

    }

    /**
     * Returns the billing-server payments, each paired with its STS payment method, followed by
     * the STC payments when the services call succeeds. A failure on the STC side is only logged
     * and keeps the billing-server payments, while any other failure becomes APIError.
     */
    @GET
    @Path("/{Id}/payments")
    @ApiOperation(value = "Get payments for account",
            response = PaymentSerializer.class,
            responseContainer = "List")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Account not found")})
    public List<PaymentSerializer> getAccountPayments(@PathParam("Id") String accountId) throws KillBillClientException {
        List<PaymentSerializer> payments = new ArrayList<>();

        try {
            // These options carry the audit creator and reason on the account, payment-method and
            // payment calls; the per-method refetch below is sent without them.
            RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("get account payments").build();
            Account account = this.killBillClient.getAccount(accountId, requestOptions); // to check that the account exists
            PaymentMethods stsPaymentMethods = this.killBillClient.getPaymentMethodsForAccount(account.getAccountId(), requestOptions);
            // Keyed by payment method ID string so that each payment finds its method with one
            // lookup.
            HashMap<String, PaymentMethodSerializer> paymentMethods = new HashMap<>();
            for (PaymentMethod stsPaymentMethod : stsPaymentMethods) {
                PaymentMethodSerializer paymentMethodSerializer = new PaymentMethodSerializer();
                paymentMethodSerializer.setId(stsPaymentMethod.getPaymentMethodId().toString());
                paymentMethodSerializer.setAccountId(accountId);
                paymentMethodSerializer.setIsDefault(stsPaymentMethod.getIsDefault());
                paymentMethodSerializer.setPartnerId("STS");
                paymentMethodSerializer.setType("CreditCard");
                Map<String, String> details = new HashMap<>();
                PaymentMethod paymentMethod = this.killBillClient.getPaymentMethod(stsPaymentMethod.getPaymentMethodId(), true);
                for (PluginProperty pluginProperty : paymentMethod.getPluginInfo().getProperties()) {
                    if (pluginProperty.getKey().equals("cc_holder_name")) {
                        details.put("cc_holder_name", pluginProperty.getValue());
                    } else if (pluginProperty.getKey().equals("cc_card_number")) {
                        details.put("cc_card_number", pluginProperty.getValue());
                    } else if (pluginProperty.getKey().equals("cc_exp_date")) {
                        details.put("cc_exp_date", pluginProperty.getValue());
                    } else if (pluginProperty.getKey().equals("created_date")) {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            paymentMethodSerializer.setCreatedAt(OffsetDateTime.ofInstant(df.parse(pluginProperty.getValue()).toInstant(), ZoneId.of("UTC")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                paymentMethodSerializer.setDetails(details);
                // The key matches payment.getPaymentMethodId().toString(), which is used for the
                // lookup below.
                paymentMethods.put(paymentMethodSerializer.getId(), paymentMethodSerializer);
            }
            Payments kbPayments = this.killBillClient.getPaymentsForAccount(account.getAccountId(), requestOptions);
            for (Payment payment : kbPayments) {
                CCPaymentSerializer paymentSerializer = new CCPaymentSerializer();
                // A payment whose method is not among the account's current methods gets null as
                // its method.
                paymentSerializer.setPayment(new KBPayment(payment, paymentMethods.get(payment.getPaymentMethodId().toString())));
                payments.add(paymentSerializer);
            }
            try {
                Call<List<com.renleza.cartwheel.billing.model.stc.Payment>> call = this.stcServicesClient.getPayments(accountId);
                retrofit.Response<List<com.renleza.cartwheel.billing.model.stc.Payment>> response = call.execute();
                // An unsuccessful STC response is skipped without a log line; only exceptions are
                // logged.
                if (response.isSuccess()) {
                    for (com.renleza.cartwheel.billing.model.stc.Payment payment : response.body()) {
                        STCPaymentSerializer paymentSerializer = new STCPaymentSerializer();
                        paymentSerializer.setPayment(payment);
                        payments.add(paymentSerializer);
                    }
                }
            } catch (Exception e) {
                // Catching here stops the outer handler from turning an STC failure into APIError
                // and dropping every payment.
                log.error("Cannot get payments from stc services for account : " + accountId);
            }
            return payments;
        } catch (Exception e) {
            throw new APIError();
        }
    }

    /**
     * Passes paging and the status filter straight to the extended client: size defaults to 25,
     * startIndex to 0 and paymentStatus to All. The second argument is always null here.
     */
    @GET
    @Path("/{Id}/installments")
    public InstallmentPlan[] getInstallments(@PathParam("Id") String accountId, @DefaultValue("25") @QueryParam("size") int size, @DefaultValue("0") @QueryParam("startIndex") int startIndex, @DefaultValue("All") @QueryParam("paymentStatus") String paymentStatus) throws KillBillClientException {
        // A null or empty ID gives 400 without calling the client.
        if (accountId == null || accountId.isEmpty()) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        } else {
            return this.extendedKillBillClient.getInstallments(accountId, null, paymentStatus, startIndex, size);
        }
    }
}
