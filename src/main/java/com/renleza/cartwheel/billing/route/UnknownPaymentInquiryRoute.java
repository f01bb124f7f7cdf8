/*
 * Consumes messages from the unknown_payments queue, parses each JSON body into a Map and passes
 * it to the "extendedKillBillClient" bean's inquiry method. When the returned paymentStatus is
 * PAYMENT_FAILURE, PLUGIN_FAILURE or PAYMENT_SYSTEM_OFF, the result is republished as a
 * payment-failed event under SubscriptionRoute's routing key. For any other status nothing is
 * sent. A PaymentUnknownStatusException is redelivered with growing delays.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.exceptions.PaymentUnknownStatusException;

import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.dataformat.JsonLibrary;
import org.apache.camel.spi.DataFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UnknownPaymentInquiryRoute extends RouteBuilder {
	private final static Logger log = LoggerFactory.getLogger(UnknownPaymentInquiryRoute.class);
	/**
	 * Consumer URI has no routingKey option and names the queue unknown_payments; unlike TO, this
	 * field is an instance field.
	 */
	public final String UNKNOWN_PAYMENTS_QUEUE = "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}" +
			"&exchangeType=topic&autoDelete=false&queue=unknown_payments&automaticRecoveryEnabled=true";
	public static final String TO = "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&exchangeType=topic&autoDelete=false&automaticRecoveryEnabled=true";

	/**
	 * Sent as the rabbitmq.EXCHANGE_NAME header when a failure is published.
	 */
	@Value("${cartwheel.events.topic.name}")
	private String exchange;
	@Autowired
    private DataFormat json;
	/**
	 * With a 15 second start and a multiplier of 2, the five redeliveries wait 15, 30, 60, 120 and
	 * 240 seconds, 465 seconds in all, before the exception is left to fail the exchange.
	 * asyncDelayedRedelivery schedules these waits instead of holding the consumer thread.
	 */
	@Override
	public void configure() throws Exception {
		from(UNKNOWN_PAYMENTS_QUEUE)
		.log ("receive message")
		.end()
		//handling PaymentUnknownStatusException
		.onException(PaymentUnknownStatusException.class)
	    // retry up to 5 times, first after 15 seconds, then with doubling delay
        .backOffMultiplier(2)
        .asyncDelayedRedelivery()
        .maximumRedeliveries(5)
        .redeliveryDelay(15000)
        .end()//end exception handler block

		.unmarshal().json(JsonLibrary.Jackson, Map.class)
		.end()
		.bean("extendedKillBillClient", "inquiry(${body})")
		    					.choice()
	                    		.when(simple("${body[paymentStatus]} == 'PAYMENT_FAILURE' || ${body[paymentStatus]} == 'PLUGIN_FAILURE' || ${body[paymentStatus]} == 'PAYMENT_SYSTEM_OFF'"))
	                    		.setHeader("rabbitmq.ROUTING_KEY", simple(SubscriptionRoute.ROUTING_CARTWHEEL_SUBSCRIPTION_PAYMENT_FAILED))
	                            .setHeader("rabbitmq.EXCHANGE_NAME", simple(exchange))
	                            .marshal(json)
	                            .log("Payment failed...")
	                            .to(TO)
	                    	.endChoice()
		.end();
	}
}
