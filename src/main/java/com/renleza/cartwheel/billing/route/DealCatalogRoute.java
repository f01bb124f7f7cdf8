/*
 * Consumes deal catalog update events from a RabbitMQ topic exchange and parses each JSON body
 * into a DealCatalog. It passes the catalog to updateKillbillDealCatalog on the
 * extendedKillBillClient bean. That method's return value is serialized back to JSON and published
 * to the same exchange under a different routing key. The inbound URI is injected as a field,
 * while the outbound URI is a constant, and Camel resolves the {{...}} placeholders in both when
 * it creates the endpoints.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.dto.DealCatalog;
import com.renleza.cartwheel.billing.enums.RoutingKeys;

import org.apache.camel.model.dataformat.JsonLibrary;
import org.apache.camel.spi.DataFormat;
import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DealCatalogRoute extends SpringRouteBuilder {
  private static final Logger log = LoggerFactory.getLogger(DealCatalogRoute.class);

  /**
   * Spring resolves only ${...} placeholders, so this string is injected with its {{...}} parts
   * intact and Camel fills them from its properties when the consumer endpoint is built.
   */
  @Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?"
      + "autoAck=false&username={{broker.username}}&password={{broker.password}}"
      + "&vhost={{broker.vhost}}&routingKey=cartwheel.deal.catalog.updated"
      + "&exchangeType=topic&autoDelete=false&queue=billing_killbill_deal_catalog_update_queue&automaticRecoveryEnabled=true")
  private String dealCatalogInputSource;

  /**
   * No routingKey is given here, so each published message takes its routing key and exchange from
   * the rabbitmq headers set in configure.
   */
  public static final String TO =
      "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?username={{broker.username}}"
          + "&password={{broker.password}}&vhost={{broker.vhost}}"
          + "&exchangeType=topic&autoDelete=false&automaticRecoveryEnabled=true";

  @Autowired
  private DataFormat json;

  @Value("${cartwheel.events.topic.name}")
  private String exchange;

  @Override
  public void configure() throws Exception {
    log.debug("UpdateDealCatalogRoute route created ");
    from(dealCatalogInputSource)
            .unmarshal()
            .json(JsonLibrary.Jackson, DealCatalog.class)
            .bean("extendedKillBillClient", "updateKillbillDealCatalog")
            .marshal(json)
            .setHeader("rabbitmq.ROUTING_KEY",
                    simple(String.valueOf(RoutingKeys.CARTWHEEL_DEAL_KILLBILL_SUBSCRIPTIONS_ACTIVATED)))
            .setHeader("rabbitmq.EXCHANGE_NAME", simple(exchange))
            .log("Account sent to cartwheel to activate subscriptions")
            .to(TO);
  }
}
