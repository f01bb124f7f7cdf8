/*
 * The outgoing shape of a payment method, shared by card and STC methods. The partnerId field
 * tells which source the method came from.
 */
package com.renleza.cartwheel.billing.serializer;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;

@Data
public class PaymentMethodSerializer {
    private String id;
    private String accountId;
    /**
     * For a Boolean field, Lombok names the getter getIsDefault, so Jackson writes the key
     * isDefault, which is the key the tests read.
     */
    private Boolean isDefault;
    private String partnerId;
    private String type;
    private Map<String, String> details;
    private OffsetDateTime createdAt;
}
