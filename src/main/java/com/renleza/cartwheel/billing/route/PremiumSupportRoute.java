/*
 * Consumes premium-support events from any routing key one word below
 * cartwheel.subscription.premium_support and deserializes them into PremiumSupport with the
 * injected json data format. Each one is mapped through
 * premiumSupportTransformer.toKbPremiumSupport and re-serialized to JSON. That JSON is handed to
 * enableCancelPremiumSupport on extendedKillBillClient, and nothing is published afterwards.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.model.PremiumSupport;

import org.apache.camel.component.jackson.JacksonConstants;
import org.apache.camel.spi.DataFormat;
import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PremiumSupportRoute extends SpringRouteBuilder {

  private static final Logger log = LoggerFactory.getLogger(PremiumSupportRoute.class);

  /**
   * With autoAck=false, the message is acknowledged only once the route completes. The key
   * wildcard matches one word after premium_support.
   */
  @Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?"
      + "autoAck=false&username={{broker.username}}&password={{broker.password}}"
      + "&vhost={{broker.vhost}}&routingKey=cartwheel.subscription.premium_support.*"
      + "&exchangeType=topic&autoDelete=false&queue=billing_cartwheel_premium_support_queue"
      + "&automaticRecoveryEnabled=true")
  private String inputSource;

  @Autowired
  private DataFormat json;

  @Override
  public void configure() throws Exception {

    from(inputSource)
        .setHeader(JacksonConstants.UNMARSHAL_TYPE, simple(PremiumSupport.class.getCanonicalName()))
        .unmarshal(json)
        .bean("premiumSupportTransformer", "toKbPremiumSupport")
        .marshal(json)
        .bean("extendedKillBillClient", "enableCancelPremiumSupport");

  }

}
