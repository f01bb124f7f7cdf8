/*
 * Consumes messages routed with cartwheel.deal.ended from their own durable queue and passes each
 * body to endDeal on the extendedKillBillClient bean; nothing is published afterwards.
 */
package com.renleza.cartwheel.billing.route;

import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EndDealRoute extends SpringRouteBuilder {

  private static final Logger log = LoggerFactory.getLogger(EndDealRoute.class);

  @Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?"
      + "autoAck=false&username={{broker.username}}&password={{broker.password}}"
      + "&vhost={{broker.vhost}}&routingKey=cartwheel.deal.ended&exchangeType=topic&autoDelete=false"
      + "&queue=billing_deal_ended_queue&automaticRecoveryEnabled=true")
  private String inputSource;

  @Override
  public void configure() throws Exception {
    log.debug("end deal route created ");


    // No data format is applied, so endDeal receives the body as the RabbitMQ consumer delivered
    // it, and Camel's bean binding handles any type conversion.
    from(inputSource)
      .bean("extendedKillBillClient", "endDeal");


  }
}
