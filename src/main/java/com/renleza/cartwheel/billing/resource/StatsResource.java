/*
 * Serves a read-only JSON endpoint at /stats/payments that reports how many stored payments are in
 * the UNKNOWN transaction status. The count comes from the injected payment repository and is
 * returned inside a map, so further counters can be added as extra keys.
 */
package com.renleza.cartwheel.billing.resource;

import com.renleza.cartwheel.billing.dao.PaymentRepository;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.killbill.billing.payment.api.TransactionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/stats")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Statistics Resource", produces = MediaType.APPLICATION_JSON)
public class StatsResource {

    private static final Logger log = LoggerFactory.getLogger(StatsResource.class);

    @Autowired
    PaymentRepository paymentRepository;

    @GET
    @Path("/payments")
    @ApiOperation(value = "View Payments statistics", response = Map.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Payments statistics") })
    public Map<String, Object> getPaymentsStats() {
        // A TreeMap keeps the keys sorted, so the JSON fields come out in a stable alphabetical
        // order once more counters are added.
        Map<String, Object> paymentsStats = new TreeMap<>();
        // The repository takes the status as a string, so the enum is turned into text before the
        // count is run.
        paymentsStats.put("unknownPaymentsCount",
                paymentRepository.countByStatus(TransactionStatus.UNKNOWN.toString()));
        return paymentsStats;
    }

}
