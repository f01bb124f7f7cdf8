/*
 * Consumes subscription commitment charge events and parses each into SubscriptionCommitmentInfo.
 * It calls chargeCommitmentFees on the extendedKillBillClient bean with the message id and its
 * fees. Each id is recorded in a JPA idempotent repository under SubscriptionCommitmentCharge. A
 * message that arrives again with the same id is therefore logged and stopped before any charge is
 * made.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.dto.SubscriptionCommitmentInfo;
import com.renleza.cartwheel.billing.enums.RoutingKeys;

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
public class SubscriptionCommitmentRoute extends RouteBuilder {

  private static final Logger log =
      LoggerFactory.getLogger(SubscriptionCommitmentRoute.class);

  public static String ROUTING_KEY = RoutingKeys.SUBSCRIPTION_COMMITMENT_CHARGE.toString();

  public static String QUEUE = "billing_subscriptions_commitment_charge_queue";

  /**
   * FROM is built during static initialisation from ROUTING_KEY and QUEUE, which are declared
   * above it and so are already set.
   */
  public static final String FROM =
      "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}"
          + "&routingKey=" + ROUTING_KEY + "&exchangeType=topic&autoDelete=false&queue=" + QUEUE + "&automaticRecoveryEnabled=true";

  @Autowired
  private DataFormat json;

  @Autowired
  private EntityManagerFactory entityManagerFactory;


  @Override
  public void configure() throws Exception {

    from(FROM)
      .unmarshal()
      .json(JsonLibrary.Jackson, SubscriptionCommitmentInfo.class)
      .idempotentConsumer(simple("${body.id}"),
              JpaMessageIdRepository.jpaMessageIdRepository(entityManagerFactory, "SubscriptionCommitmentCharge"))
      .skipDuplicate(false)
      .filter(property(Exchange.DUPLICATE_MESSAGE).isEqualTo(true))
      .log(LoggingLevel.INFO, "skipping duplicate SubscriptionCommitmentCharge with reference ${body.id}")
      .stop()
      .end()
      .log("Subscription commitment charge started...")
      .bean("extendedKillBillClient", "chargeCommitmentFees(${body.id}, ${body.fees})")
      .log("Subscription commitment charge ended...")
      .end();

    log.debug("cancel subscription route created");

  }
}
