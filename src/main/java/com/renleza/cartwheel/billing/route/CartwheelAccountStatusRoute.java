/*
 * Turns payment-method lifecycle events into account status events. Two consumers read the
 * suspended and reactivated notifications from separate queues. Each unmarshals a PaymentMethod,
 * maps it with paymentMethodTransformer.toCustomer, marshals it back to JSON, and republishes it
 * on the same exchange. Suspension goes out as cartwheel.account.suspended with eventName
 * account_suspended, and reactivation as cartwheel.account.resumed with eventName account_resumed.
 * Both consumers send through the single rabbitmqTopic endpoint, which takes its routing key from
 * the message header.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.model.PaymentMethod;

import org.apache.camel.component.jackson.JacksonConstants;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.spi.DataFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CartwheelAccountStatusRoute extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(CartwheelAccountStatusRoute.class);

    
     /**
      * In a topic binding, * matches exactly one dot-separated word. So
      * payments.card.payment.method.suspended matches, but payments.a.b.payment.method.suspended
      * does not.
      */
     public static final String ROUTING_PAYMENT_METHOD_SUSPENDED = "payments.*.payment.method.suspended";

    public static final String PAYMENT_METHOD_SUSPENDED_QUEUE = "billing.services.payment.method.suspended.queue";

    public static final String ROUTING_PAYMENT_METHOD_REACTIVATED = "payments.*.payment.method.reactivated";

    public static final String PAYMENT_METHOD_REACTIVATED_QUEUE = "billing.services.payment.method.reactivated.queue";
    
    /**
     * Values for the eventName header that goes with each republished message.
     */
    public static final String ACCOUNT_RESUMED = "account_resumed";
    public static final String ACCOUNT_SUSPENDED = "account_suspended";
 
    public static final String ROUTING_ACCOUNT_RESUMED = "cartwheel.account.resumed";
    public static final String ROUTING_ACCOUNT_SUSPENDED = "cartwheel.account.suspended";


    /**
     * The publisher names port 5672 explicitly, while the consumers use broker.url alone. Its URI
     * has no routingKey, so each message's rabbitmq.ROUTING_KEY header decides where it goes.
     */
    @Value("rabbitmq://{{broker.url}}:5672/{{cartwheel.events.topic.name}}?username={{broker.username}}&password={{broker.password}}" + 
			"&vhost={{broker.vhost}}&exchangeType=topic&autoDelete=false")
	private String rabbitmqTopic;
	
	@Autowired
    private DataFormat json;

    @Override
    public void configure() throws Exception {
    	// The UNMARSHAL_TYPE header makes the shared json format build a PaymentMethod. Marshal
    	// runs before the headers are set, which does not matter because marshal only changes the
    	// body. Neither consumer sets a routeId, so Camel gives each one a generated id.
    	from("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey=" +
    			ROUTING_PAYMENT_METHOD_SUSPENDED +
    			"&exchangeType=topic&autoDelete=false&queue=" +
    			PAYMENT_METHOD_SUSPENDED_QUEUE +
    			"&automaticRecoveryEnabled=true")
        	.setHeader(JacksonConstants.UNMARSHAL_TYPE, simple(PaymentMethod.class.getCanonicalName())).unmarshal(json)
        	.bean("paymentMethodTransformer","toCustomer")
        	.marshal(json)
        	.setHeader("eventName",simple(ACCOUNT_SUSPENDED))
        	.setHeader("rabbitmq.ROUTING_KEY", simple(ROUTING_ACCOUNT_SUSPENDED))
        	.to(rabbitmqTopic);
    	
   
    	// This consumer mirrors the suspend route, differing only in eventName and routing key.
    	from("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey=" +
    			ROUTING_PAYMENT_METHOD_REACTIVATED +
    			"&exchangeType=topic&autoDelete=false&queue=" +
    			PAYMENT_METHOD_REACTIVATED_QUEUE + 
    			"&automaticRecoveryEnabled=true")
        .setHeader(JacksonConstants.UNMARSHAL_TYPE, simple(PaymentMethod.class.getCanonicalName())).unmarshal(json)
        .bean("paymentMethodTransformer","toCustomer")        
        .marshal(json)
        .setHeader("eventName",simple(ACCOUNT_RESUMED))
        .setHeader("rabbitmq.ROUTING_KEY", simple(ROUTING_ACCOUNT_RESUMED))
        .to(rabbitmqTopic);
    	
    }
}
