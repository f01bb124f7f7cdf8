/*
 * Registers the five REST resource classes with Jersey, which then creates and serves them. A
 * resource class not registered in the constructor gets no endpoints.
 */
package com.renleza.cartwheel.billing.config;

import com.renleza.cartwheel.billing.resource.AccountResource;
import com.renleza.cartwheel.billing.resource.BudgetsResource;
import com.renleza.cartwheel.billing.resource.InvoiceResource;
import com.renleza.cartwheel.billing.resource.StatsResource;
import com.renleza.cartwheel.billing.resource.SubscriptionResource;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.stereotype.Component;

@Component
public class JerseyConfig extends ResourceConfig {
    /**
     * Spring builds this component once at startup, so the list of registered resources is fixed
     * for the life of the application.
     */
    public JerseyConfig() {
        register(AccountResource.class);
        register(BudgetsResource.class);
        register(InvoiceResource.class);
        register(StatsResource.class);
        register(SubscriptionResource.class);
    }
}
