/*
 * Listens on a durable queue bound to the deal-edited routing key and hands each message body,
 * with no unmarshalling, to editDeal on the extendedKillBillClient bean.
 */
package com.renleza.cartwheel.billing.route;

import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EditDealRoute extends SpringRouteBuilder {
  private static final Logger log = LoggerFactory.getLogger(EditDealRoute.class);

  private static final String ROUTING_KEY = "cartwheel.deal.edited";

  private static final String QUEUE_NAME = "billing_deal_edited_queue";

  /**
   * Java accepts this annotation value because ROUTING_KEY and QUEUE_NAME are static final String
   * constants, which are concatenated at compile time.
   */
  @Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?"
      + "autoAck=false&username={{broker.username}}&password={{broker.password}}"
      + "&vhost={{broker.vhost}}&routingKey=" + ROUTING_KEY + "&exchangeType=topic"
      + "&autoDelete=false&queue=" + QUEUE_NAME + "&automaticRecoveryEnabled=true")
  private String inputSource;

  @Override
  public void configure() throws Exception {
    log.debug("Edit deal route created");

    from(inputSource)
      .bean("extendedKillBillClient", "editDeal");
  }

}
