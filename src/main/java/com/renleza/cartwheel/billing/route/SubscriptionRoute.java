/*
 * Consumes subscription-activated events from a RabbitMQ topic queue, drops repeats by
 * subscription id using a JPA-backed store, and turns each event into a keyed body through
 * SubscriptionTransformer. That body is then purchased or created through the
 * "extendedKillBillClient" bean. The outcome is republished to the same topic exchange under one
 * of the routing keys declared here, with the exchange name set as a header on each send. A
 * missing account gets up to three redeliveries, 30 seconds apart.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.kb.AccountDoesNotExistException;
import com.renleza.cartwheel.billing.kb.transformer.SubscriptionTransformer;
import com.renleza.cartwheel.billing.model.Subscription;

import javax.persistence.EntityManagerFactory;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.dataformat.JsonLibrary;
import org.apache.camel.processor.idempotent.jpa.JpaMessageIdRepository;
import org.apache.camel.spi.DataFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionRoute extends RouteBuilder {
	private final static Logger log = LoggerFactory.getLogger(SubscriptionRoute.class);
	/**
	 * Published by the outer otherwise branch, for subscriptions that are not both on the cloud
	 * site and of a non-STANDALONE category.
	 */
	public static final String ROUTING_CARTWHEEL_SUBSCRIPTION_CREATED = "kb.subscription.created";
	/**
	 * Published in the cloud branch when purchase reports a status that is neither a failure nor
	 * UNKNOWN, after createSubscription has run.
	 */
	public static final String ROUTING_CARTWHEEL_SUBSCRIPTION_PAYMENT_SUCCESSFUL = "kb.subscription.payment.successful";
	/**
	 * Published when purchase reports PAYMENT_FAILURE, PLUGIN_FAILURE or PAYMENT_SYSTEM_OFF;
	 * UnknownPaymentInquiryRoute reuses this key for the same statuses.
	 */
	public static final String ROUTING_CARTWHEEL_SUBSCRIPTION_PAYMENT_FAILED = "kb.subscription.payment.failed";
	/**
	 * Published when purchase reports UNKNOWN.
	 */
	public static final String ROUTING_CARTWHEEL_SUBSCRIPTION_PAYMENT_UNKNOWN = "kb.subscription.payment.unknown";
	
	/**
	 * Producer URI with no routingKey option, so every send sets the rabbitmq.ROUTING_KEY header
	 * just before it; the {{...}} placeholders are resolved by Camel's property component.
	 */
	public static final String TO = "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&exchangeType=topic&autoDelete=false&automaticRecoveryEnabled=true";
	/**
	 * Resolves the same property as the {{cartwheel.events.topic.name}} placeholder and is sent as
	 * the rabbitmq.EXCHANGE_NAME header on every publish.
	 */
	@Value("${cartwheel.events.topic.name}")
	private String exchange;

	/**
	 * Marshals outgoing bodies; incoming messages are unmarshalled with Jackson directly into
	 * Subscription.
	 */
	@Autowired
	private DataFormat json;

	/**
	 * Backs the JpaMessageIdRepository under the name "SubscriptionCreated", so seen subscription
	 * ids are kept in the database rather than in memory.
	 */
	@Autowired
	private EntityManagerFactory entityManagerFactory;
	/**
	 * skipDuplicate(false) lets repeats continue with the DUPLICATE_MESSAGE property set, so the
	 * filter can log and stop them; for example, a second message with id 42 is logged and goes no
	 * further. In the cloud branch, purchase's return value replaces the body. The nested choice
	 * and the following createSubscription therefore read paymentStatus, subscription,
	 * subscriptionId and subscriptionDate from that result, not from the transformer's output. The
	 * outer otherwise passes installmentPlans as a fourth argument to createSubscription.
	 */
	@Override
	public void configure() throws Exception {
		// @formatter:off	
		from("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&" +
				"routingKey=cartwheel.subscription.activated&exchangeType=topic&autoDelete=false&queue=billing_subscription_activated_queue&automaticRecoveryEnabled=true")
				.onException(AccountDoesNotExistException.class)
				.maximumRedeliveries(3)
				.redeliveryDelay(30000)
				.end()
				.unmarshal().json(JsonLibrary.Jackson, Subscription.class)
				.idempotentConsumer(simple("${body.id}"), JpaMessageIdRepository.jpaMessageIdRepository(entityManagerFactory, "SubscriptionCreated"))
                .skipDuplicate(false)
                .filter(property(Exchange.DUPLICATE_MESSAGE).isEqualTo(true))
                .log(LoggingLevel.INFO, "skipping duplicate subscription with reference ${body.id}")
                .stop()
                .end()
				// transform to kb subscription object
				.bean(SubscriptionTransformer.class, "toKbSubscription")
				// check if the site is the cloud site and not standalone, which represents a usage subscription,
				//then call purchase method from custom client not kb original client
				.choice()
                    .when(simple("${body[site]} == 'cloud.provider.example' && ${body[subscription].getProductCategory()} != ${type:org.killbill.billing.catalog.api.ProductCategory.STANDALONE}"))
                    	.bean("extendedKillBillClient", "purchase(${body[subscription]}, ${body[subscriptionId]}, ${body[subscriptionDate]})")
                    	.choice()
                    		.when(simple("${body[paymentStatus]} == 'PAYMENT_FAILURE' || ${body[paymentStatus]} == 'PLUGIN_FAILURE' || ${body[paymentStatus]} == 'PAYMENT_SYSTEM_OFF'"))
                    		.setHeader("rabbitmq.ROUTING_KEY", simple(ROUTING_CARTWHEEL_SUBSCRIPTION_PAYMENT_FAILED))
                            .setHeader("rabbitmq.EXCHANGE_NAME", simple(exchange))
                            .marshal(json)
                            .log("Payment failed...")
                            .to(TO)
                    		.when(simple("${body[paymentStatus]} == 'UNKNOWN'"))
                    		.setHeader("rabbitmq.ROUTING_KEY", simple(ROUTING_CARTWHEEL_SUBSCRIPTION_PAYMENT_UNKNOWN))
                    		.setHeader("rabbitmq.EXCHANGE_NAME", simple(exchange))
                    		.marshal(json)
                    		.log("Payment Unknown...")
                    		.to(TO)
                    	.otherwise()
                    	.bean("extendedKillBillClient", "createSubscription(${body[subscription]}, ${body[subscriptionId]}, ${body[subscriptionDate]})")
                		.setHeader("rabbitmq.ROUTING_KEY", simple(ROUTING_CARTWHEEL_SUBSCRIPTION_PAYMENT_SUCCESSFUL))
                		.setHeader("rabbitmq.EXCHANGE_NAME", simple(exchange))
                		.marshal(json)
                		.log("Payment and creating subscription success ...")
                		.to(TO)
                    .endChoice()
                .otherwise()
                .bean("extendedKillBillClient", "createSubscription(${body[subscription]}, ${body[subscriptionId]}, ${body[subscriptionDate]}, ${body[installmentPlans]})")
	    	    .setHeader("rabbitmq.ROUTING_KEY", simple(ROUTING_CARTWHEEL_SUBSCRIPTION_CREATED))
	    	    .setHeader("rabbitmq.EXCHANGE_NAME", simple(exchange))
	    	    .marshal(json)
	    	    .log("This is either vendor subscription or provider usage subscription")
	    	    .to(TO)
                .end();
		
		 // Runs once, when Camel builds the routes, not for each message.
		 log.debug("subscription route created");
		// @formatter:on
	}
}
