/*
 * Forwards catalog-updated events to Kill Bill. The message body is turned into a String without
 * any unmarshalling and passed as-is to extendedKillBillClient.updateKillbillCatalog.
 */
package com.renleza.cartwheel.billing.route;

import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CatalogRoute extends SpringRouteBuilder {

	private static final Logger log = LoggerFactory.getLogger(CatalogRoute.class);

	@Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey=cartwheel.catalog.updated&exchangeType=topic&autoDelete=false&queue=billing_catalog_updated_queue&automaticRecoveryEnabled=true")
	private String inputSource;

	@Value("{{camel.routes.CatalogRoute.to}}")
	private String to;

	@Override
	public void configure() throws Exception {

		log.debug("CreateCatalogRoute route created ");
		// convertBodyTo makes the bean method receive the payload as text rather than as the raw
		// bytes delivered by the consumer.
		from(inputSource).
			convertBodyTo(String.class).
			to("bean:extendedKillBillClient?method=updateKillbillCatalog(${body})");

	}
}
