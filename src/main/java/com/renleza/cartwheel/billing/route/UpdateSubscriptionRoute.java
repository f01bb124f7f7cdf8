package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.kb.transformer.UpdateSubscriptionTransformer;
import com.renleza.cartwheel.billing.model.Subscription;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.dataformat.JsonLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * consumes plan change events and updates the {@link Subscription} in kill bill
 */
@Component
public class UpdateSubscriptionRoute extends RouteBuilder {

	private final static Logger log = LoggerFactory.getLogger(UpdateSubscriptionRoute.class);

	public static String ROUTING_KEY = "cartwheel.subscription.plan.changed";
	public static String QUEUE = "billing_subscription_plan_changed_queue";
	
	
	/**
	 * Built once at class initialization from the values ROUTING_KEY and QUEUE hold then. They
	 * must stay declared above this line, or static initialization order puts null into the URI.
	 * Reassigning them later does not change the endpoint.
	 */
	public static final String QUEUE_FROM = "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&"
    		+ "routingKey=" +ROUTING_KEY +"&exchangeType=topic&autoDelete=false&queue=" + QUEUE + "&automaticRecoveryEnabled=true";
	/**
	 * This route has no error handler or duplicate check. The trailing literals are quoted so that
	 * Camel picks the updateSubscription overload that takes them as strings.
	 */
	@Override
	public void configure() throws Exception {
		// @formatter:off
		from(QUEUE_FROM)
				.unmarshal()
				.json(JsonLibrary.Jackson, Subscription.class)
				.bean(UpdateSubscriptionTransformer.class, "toKbSubscription")
				.bean("killBillClient", "updateSubscription(${body}, -1, 'billing-services', 'billing-services', 'auto created by camel')")						;

		 log.debug("subscription route created");
		// @formatter:on
	}
}
