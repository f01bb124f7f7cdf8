/*
 * Consumes cartwheel.deal.started messages from their own durable queue and passes each body to
 * startDeal on the extendedKillBillClient bean; the route ends there and publishes nothing.
 */
package com.renleza.cartwheel.billing.route;

import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StartDealRoute extends SpringRouteBuilder {
  private static final Logger log = LoggerFactory.getLogger(StartDealRoute.class);

  @Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?"
      + "autoAck=false&username={{broker.username}}&password={{broker.password}}"
      + "&vhost={{broker.vhost}}&routingKey=cartwheel.deal.started&exchangeType=topic"
      + "&autoDelete=false&queue=billing_deal_started_queue&automaticRecoveryEnabled=true")
  private String inputSource;

  @Override
  public void configure() throws Exception {
    log.debug("start deal route created ");

    // Without an unmarshal step, startDeal gets the delivered body, and bean binding does any
    // conversion.
    from(inputSource)
        .bean("extendedKillBillClient", "startDeal");
  }
}
