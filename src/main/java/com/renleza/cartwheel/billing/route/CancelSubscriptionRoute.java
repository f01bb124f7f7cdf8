/*
 * Handles subscription-cancellation requests from the topic exchange and republishes the outcome.
 * Each message is unmarshalled into a Subscription, deduplicated by id through a JPA-backed
 * idempotent repository, and converted by cancelSubscriptionTransformer. It is then sent to one of
 * two Kill Bill cancel calls chosen by service type. Afterwards the subscription is re-read
 * through extendedKillBillClient, marshalled, and published as kb.subscription.canceled.
 */
package com.renleza.cartwheel.billing.route;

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
public class CancelSubscriptionRoute extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(CancelSubscriptionRoute.class);

    /**
     * Incoming routing key and queue. Both are read when configure builds the consumer URI.
     */
    public static String ROUTING_KEY = "cartwheel.subscription.canceled";

    public static String QUEUE = "billing_subscription_canceled_queue";

    /**
     * The outgoing routing key, used both in TO and in the ROUTING_KEY header.
     */
    public static final String ROUTING_CARTWHEEL_SUBSCRIPTION_CANCELED = "kb.subscription.canceled";

    /**
     * The publishing endpoint. Its URI fixes the routing key, and the route sets the same key as a
     * header.
     */
    public static final String TO = "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey="
            + ROUTING_CARTWHEEL_SUBSCRIPTION_CANCELED + "&exchangeType=topic&autoDelete=false&automaticRecoveryEnabled=true";

    @Autowired
    private DataFormat json;

    /**
     * The exchange name is resolved by Spring from the ${...} property and set per message as the
     * EXCHANGE_NAME header.
     */
    @Value("${cartwheel.events.topic.name}")
    private String exchange;

    /**
     * The JPA message-id repository is built from this factory inside configure, so it must be
     * injected before the routes are configured.
     */
    @Autowired
    private EntityManagerFactory entityManagerFactory;

    /**
     * skipDuplicate(false) lets a repeated id pass into the filter with DUPLICATE_MESSAGE set to
     * true. For example, a second message for id "abc" is logged and stopped, and no cancel call
     * runs. Keys are stored under the processor name "SubscriptionCancelled". A serviceType of
     * "subscriptions" goes to the extended client, and "usage" goes to the standard client. Any
     * other value matches neither branch, so no cancel call runs, but the route still goes on to
     * retrieveSubscription and publishes. retrieveSubscription's return becomes the published
     * body.
     */
    @Override
    public void configure() throws Exception {

        // Messages already seen for the same subscription id are logged and stopped
        from("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey=" + ROUTING_KEY
                + "&exchangeType=topic&autoDelete=false&queue=" + QUEUE + "&automaticRecoveryEnabled=true")
                .
                        unmarshal().json(JsonLibrary.Jackson, Subscription.class).
                        idempotentConsumer(simple("${body.id}"),
                                JpaMessageIdRepository.jpaMessageIdRepository(entityManagerFactory, "SubscriptionCancelled")).
                        skipDuplicate(false).
                        filter(property(Exchange.DUPLICATE_MESSAGE).isEqualTo(true)).
                        log(LoggingLevel.INFO, "skipping duplicate subscription cancellation with reference ${body.id}").
                        stop().
                        end().
                        log("Subscription cancellation started...").
                        bean("cancelSubscriptionTransformer", "toKbCancelSubscription").
                        choice().when().simple("${body.serviceType} == 'subscriptions'").
                    	bean("extendedKillBillClient", "cancelSubscription(${body.subscriptionId}, ${body.createdBy}, ${body.reason}, ${body.comment}, ${body.commitmentEndDate})").
                        when().simple("${body.serviceType} == 'usage'").
                        bean("killBillClient", "cancelSubscription(${body.subscriptionId}, ${body.dateTime},null, null, -1, ${body.createdBy}, ${body.reason}, ${body.comment})").

                        end().
                        bean("extendedKillBillClient", "retrieveSubscription(${body.subscriptionId}, ${body.externalKey})").
                        log("Subscription cancellation ended...").
                        setHeader("rabbitmq.ROUTING_KEY", simple(ROUTING_CARTWHEEL_SUBSCRIPTION_CANCELED)).
                        setHeader("rabbitmq.EXCHANGE_NAME", simple(exchange)).
                        marshal(json).
                        to(TO);
        // Logged once when configure finishes, after the route is defined.
        log.debug("cancel subscription route created");
    }
}
