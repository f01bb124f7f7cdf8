package com.renleza.cartwheel.billing.serializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.renleza.cartwheel.billing.kb.model.KBInvoice;

/**
 * One invoice as the invoice plugin answers it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceSerializer extends KBInvoice {
}
