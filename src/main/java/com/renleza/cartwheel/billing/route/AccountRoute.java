/*
 * Listens for account-agreement-accepted events, creates the matching Kill Bill account with its
 * custom fields and tags, and publishes the result on the same topic exchange as
 * kb.account.created. Each body is unmarshalled into a CartwheelAgreement and mapped by
 * accountTransformer.toKbAccount into a keyed structure. It is then passed to
 * extendedKillBillClient, and whatever that call returns is marshalled to JSON and sent.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.model.CartwheelAgreement;

import org.apache.camel.LoggingLevel;
import org.apache.camel.model.dataformat.JsonLibrary;
import org.apache.camel.spi.DataFormat;
import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AccountRoute extends SpringRouteBuilder {

	private static final Logger log = LoggerFactory.getLogger(AccountRoute.class);
	public static final String ROUTING_CARTWHEEL_ACCOUNT_CREATED = "cartwheel.account.agreement.accepted";

	public static final String ACCOUNT_CREATED_QUEUE="billing_services_kb_account_agreement_accepted_queue";
	
	@Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey="+
	        ROUTING_CARTWHEEL_ACCOUNT_CREATED+        
			"&exchangeType=topic&autoDelete=false&queue="+ACCOUNT_CREATED_QUEUE+"&automaticRecoveryEnabled=true")
	private String inputSource;
	
	/**
	 * The output endpoint has no routingKey, so each message must carry the rabbitmq.ROUTING_KEY
	 * header set in the route.
	 */
	@Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}"
			+ "&exchangeType=topic&autoDelete=false&automaticRecoveryEnabled=true")
	private String outputSource;
	
	@Autowired
    private DataFormat json;

	@Override
	public void configure() throws Exception {

		// routeId gives the route the fixed name "AccountRoute", and tracing() turns on Camel's
		// tracer for it. The ${body[...]} arguments index the transformer's output by key, so
		// toKbAccount must return a body with account, customFields, tags, createdBy, reason and
		// comment entries. The routing key header is set after the client call, and the client's
		// return value becomes the published body.
		from(inputSource).
         	routeId(this.getClass().getSimpleName()).
        	log(LoggingLevel.INFO, "AccountRoute started").
        	tracing().
            unmarshal().json(JsonLibrary.Jackson, CartwheelAgreement.class).
            bean("accountTransformer", "toKbAccount").
            bean("extendedKillBillClient", "createAccountWithCustomFields(${body[account]}, ${body[customFields]}, ${body[tags]}, ${body[createdBy]}, ${body[reason]}, ${body[comment]})").
            setHeader("rabbitmq.ROUTING_KEY", simple("kb.account.created")).
            marshal(json).
            to(outputSource);

	}

}
