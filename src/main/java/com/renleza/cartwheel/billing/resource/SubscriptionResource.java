/*
 * Serves read endpoints under /subscriptions/{Id} that forward to Kill Bill. Rolled-up usage goes
 * through the standard client; installment plans, cancellation commitment fees and installment
 * settlement fees go through the extended client. Both clients come in through the constructor and
 * are kept for the resource's lifetime. A missing or empty id or date gives a 400 through
 * WebApplicationException, while a missing bundle on the usage path raises a
 * KillBillClientException. The fee endpoints wrap their single amount in a one-entry map under
 * "fees".
 */
package com.renleza.cartwheel.billing.resource;

import com.renleza.cartwheel.billing.client.ExtendedKillBillClient;
import com.renleza.cartwheel.billing.dto.InstallmentPlan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.LocalDate;
import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.model.Bundle;
import org.killbill.billing.client.model.RolledUpUsage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/subscriptions")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SubscriptionResource {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionResource.class);

    private KillBillClient killBillClient;

    private ExtendedKillBillClient extendedKillBillClient;

    @Autowired
    public SubscriptionResource(final KillBillClient killBillClient, ExtendedKillBillClient extendedKillBillClient) {
        this.killBillClient = killBillClient;
        this.extendedKillBillClient = extendedKillBillClient;
    }

    @GET
    @Path("/{Id}/usages")
    public RolledUpUsage getRolledUpUsages(@PathParam("Id") String subscriptionId,
            @QueryParam("start") String startDate, @QueryParam("end") String endDate) throws KillBillClientException {
        // The bundle is fetched with the raw path value, and usage is then read for the first
        // subscription in that bundle.
        final Bundle bundle = killBillClient.getBundle(subscriptionId);
        if (bundle == null) {
            log.error("Cannot get subscription Id!");
            throw new KillBillClientException(new Exception("Cannot get subscription Id!"));
        } else {
            // Start and end are parsed as ISO local dates by Joda, so a missing or malformed query
            // value makes parsing fail before the client is called. If the bundle has no
            // subscriptions, get(0) throws IndexOutOfBoundsException.
            return killBillClient.getRolledUpUsage(
                    bundle.getSubscriptions().get(0).getSubscriptionId(), null, LocalDate.parse(startDate),
                    LocalDate.parse(endDate));
        }
    }

    /**
     * With no query parameters, the call asks for the first 25 installments from index 0 with the
     * status filter "All".
     */
    @GET
    @Path("/{Id}/installments")
    public InstallmentPlan[] getInstallments(@PathParam("Id") String subscriptionId,
            @DefaultValue("25") @QueryParam("size") int size,
            @DefaultValue("0") @QueryParam("startIndex") int startIndex,
            @DefaultValue("All") @QueryParam("paymentStatus") String paymentStatus) throws KillBillClientException {
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            // The client takes its arguments in the order status, startIndex, size, which is not
            // the order this method declares them. Keep that order when editing.
            return extendedKillBillClient.getInstallments(null, subscriptionId, paymentStatus, startIndex,
                    size);
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("/{Id}/cancellation-commitment-fees")
    public Map<String, BigDecimal> getCancellationCommitmentFees(@PathParam("Id") String subscriptionId,
            @QueryParam("endDate") String date) throws KillBillClientException {
        // The date is checked and parsed before the id, so an unparsable date fails in
        // LocalDate.parse even when the id is also missing. A null or empty value of either gives
        // the same 400.
        if (date != null && !date.isEmpty()) {
            LocalDate endCommitmentDate = LocalDate.parse(date);
            if (subscriptionId != null && !subscriptionId.isEmpty()) {
                BigDecimal fees = extendedKillBillClient.getCancelCommitmentFees(subscriptionId,
                        endCommitmentDate);
                // The response has the shape {"fees": amount}. HashMap accepts null, so a null
                // amount from the client comes back as a null value and not as an error.
                Map<String, BigDecimal> map = new HashMap<>();
                map.put("fees", fees);
                return map;
            } else {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("/{Id}/settlement-installments-fees")
    public Map<String, BigDecimal> getSettleInstallmentsFees(@PathParam("Id") String subscriptionId)
            throws KillBillClientException {
        // A null or empty id gives a 400 before any client call. Otherwise the single amount is
        // wrapped under "fees", the same shape as the cancellation fee endpoint.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            BigDecimal fees = extendedKillBillClient.getSettleInstallmentsFees(subscriptionId);
            Map<String, BigDecimal> map = new HashMap<>();
            map.put("fees", fees);
            return map;
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }
}
