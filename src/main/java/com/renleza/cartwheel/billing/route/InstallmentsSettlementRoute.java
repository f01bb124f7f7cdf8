/*
 * Consumes subscription installment settlement events and parses each JSON body into a generic
 * HashMap. It calls settleInstallments on the extendedKillBillClient bean with the map's
 * subscriptionId entry. A JPA-backed idempotent repository under the processor name
 * SubscriptionInstallmentsSettlement records each subscriptionId it has seen. A later message for
 * the same subscription is therefore logged and stopped instead of being settled again.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.enums.RoutingKeys;

import java.util.HashMap;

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
import org.springframework.stereotype.Component;

@Component
public class InstallmentsSettlementRoute extends RouteBuilder {

  private static final Logger log =
      LoggerFactory.getLogger(InstallmentsSettlementRoute.class);

  /**
   * These statics are not final but are read once when FROM is initialised, so reassigning them
   * later leaves FROM unchanged.
   */
  public static String ROUTING_KEY = RoutingKeys.SUBSCRIPTION_INSTALLMENTS_SETTLEMENT.toString();

  public static String QUEUE = "billing_subscriptions_installments_settlement_queue";

  public static final String FROM =
      "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false"
          + "&username={{broker.username}}&password={{broker.password}}"
          + "&vhost={{broker.vhost}}&routingKey=" + ROUTING_KEY
          + "&exchangeType=topic&autoDelete=false&queue=" + QUEUE
          + "&automaticRecoveryEnabled=true";



  @Autowired
  private DataFormat json;

  @Autowired
  private EntityManagerFactory entityManagerFactory;

  @Override
  public void configure() throws Exception {

    from(FROM)
      .unmarshal()
      .json(JsonLibrary.Jackson, HashMap.class)
      .idempotentConsumer(simple("${body[subscriptionId]}"),
              JpaMessageIdRepository.jpaMessageIdRepository(entityManagerFactory, "SubscriptionInstallmentsSettlement"))
      .skipDuplicate(false)
      .filter(property(Exchange.DUPLICATE_MESSAGE).isEqualTo(true))
      .log(LoggingLevel.INFO, "skipping duplicate subscription installment with ${body[subscriptionId]}")
      .stop()
      .end()
      .log("Settle installments started...")
      .bean("extendedKillBillClient", "settleInstallments(${body[subscriptionId]})")
      .log("Settle installments ended...")
      .end();

    log.debug("cancel subscription route created");
  }

}
