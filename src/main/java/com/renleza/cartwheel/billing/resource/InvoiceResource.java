/*
 * Single GET endpoint under /invoices that returns the extended billing client's view of one
 * invoice, looked up by the path ID. The ID string is passed through unchanged, and a
 * KillBillClientException from the client propagates to the caller.
 */
package com.renleza.cartwheel.billing.resource;

import com.renleza.cartwheel.billing.client.ExtendedKillBillClient;
import com.renleza.cartwheel.billing.serializer.InvoiceSerializer;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.killbill.billing.client.KillBillClientException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/invoices")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class InvoiceResource {

    /**
     * Set once through constructor injection and used only for the invoice lookup.
     */
    private ExtendedKillBillClient extendedKillBillClient;

    @Autowired
    public InvoiceResource(ExtendedKillBillClient extendedKillBillClient) {
        this.extendedKillBillClient = extendedKillBillClient;
    }

    @GET
    @Path("/{Id}")
    public InvoiceSerializer getInvoiceDetails(@PathParam("Id") String invoiceId) throws KillBillClientException {
        return this.extendedKillBillClient.getInvoice(invoiceId);
    }
}
