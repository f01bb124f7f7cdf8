/*
 * Consumes usage-recorded events, maps each one to SubscriptionUsage and passes it through the
 * "usageTransformer" bean. The six keyed entries in the transformer's result become the arguments
 * to extendedKillBillClient's createSubscriptionUsageRecord. A log line then names the
 * usageTransformer header's transaction id and the subscription id.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.model.SubscriptionUsage;

import javax.persistence.EntityManagerFactory;

import org.apache.camel.LoggingLevel;
import org.apache.camel.model.dataformat.JsonLibrary;
import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * provides the usage pipeline
 */
@Component
public class UsageRoute extends SpringRouteBuilder {

	private final static Logger log = LoggerFactory.getLogger(UsageRoute.class);

	/**
	 * Spring injects this string as written, and Camel resolves the {{...}} placeholders; with
	 * autoAck=false, delivery is acknowledged by the consumer rather than automatically on
	 * receipt.
	 */
	@Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&"
			+ "routingKey=cartwheel.subscription.usage.recorded&exchangeType=topic&autoDelete=false&queue=subscription_usage_recorded_queue&automaticRecoveryEnabled=true")
	private String inputSource;
	
	@Autowired
	private EntityManagerFactory entityManagerFactory;
	
	/**
	 * Configure method of camel route
	 */
	@Override
	public void configure() throws Exception {
		// routeId becomes "UsageRoute". The final log reads ${body.subscriptionId} from whatever
		// createSubscriptionUsageRecord returned, because that return value replaces the body.
		from(inputSource)
		.routeId(this.getClass().getSimpleName())
		//process subscription.usage.recorded
		.unmarshal().json(JsonLibrary.Jackson, SubscriptionUsage.class)
		.bean("usageTransformer")
		.bean("extendedKillBillClient", "createSubscriptionUsageRecord(${body[bundleExternalId]}, ${body[trackingId]}, ${body[subscriptionUsageRecord]}, ${body[createdBy]}, ${body[reason]}, ${body[comment]})")
		.log(LoggingLevel.INFO, "Usage Records with transaction ID ${header.usageTransactionId} for subscription ${body.subscriptionId} sent to kill bill");
	}
}
