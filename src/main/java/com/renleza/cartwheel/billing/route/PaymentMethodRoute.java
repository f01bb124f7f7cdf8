/*
 * Consumes payment-method creation events and parses each one into an STSPaymentMethod. The result
 * is converted with PaymentMethodTransformer.toKbPaymentMethod and passed to
 * createOrReplacePaymentMethod on the extendedKillBillClient bean. Repeats are detected by a key
 * computed from the whole parsed body and stored in a JPA repository under PaymentMethodCreated. A
 * payload that differs in any field is therefore not treated as a duplicate unless the keys
 * collide.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.expression.HashExpression;
import com.renleza.cartwheel.billing.kb.AccountDoesNotExistException;
import com.renleza.cartwheel.billing.kb.transformer.PaymentMethodTransformer;
import com.renleza.cartwheel.billing.model.STSPaymentMethod;

import javax.persistence.EntityManagerFactory;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.dataformat.JsonLibrary;
import org.apache.camel.processor.idempotent.jpa.JpaMessageIdRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaymentMethodRoute extends RouteBuilder {

  private static final Logger log = LoggerFactory.getLogger(PaymentMethodRoute.class);

  public static final String ROUTING_CARTWHEEL_PAYMENT_METHOD_CREATED =
      "cartwheel.payment_method.created";

  public static final String URI = "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?"
      + "autoAck=false&username={{broker.username}}&password={{broker.password}}"
      + "&vhost={{broker.vhost}}&routingKey=" + ROUTING_CARTWHEEL_PAYMENT_METHOD_CREATED
      + "&exchangeType=topic&autoDelete=false&queue=billing_payment_method_created_queue"
      + "&automaticRecoveryEnabled=true";

  @Autowired
  private EntityManagerFactory entityManagerFactory;

  @Override
  public void configure() throws Exception {
    // An AccountDoesNotExistException is retried up to three more times, 30 seconds apart, before
    // the exchange fails.
    from(URI).onException(AccountDoesNotExistException.class)
          .maximumRedeliveries(3)
          .redeliveryDelay(30000)
        .end()
        .unmarshal()
        .json(JsonLibrary.Jackson, STSPaymentMethod.class)
        .idempotentConsumer(HashExpression.hash(simple("${body}")),
            JpaMessageIdRepository.jpaMessageIdRepository(entityManagerFactory, "PaymentMethodCreated"))
            .skipDuplicate(false)
            .filter(property(Exchange.DUPLICATE_MESSAGE).isEqualTo(true))
            .log(LoggingLevel.INFO, "skipping duplicate ")
            .stop()
        .end()
        .bean(PaymentMethodTransformer.class, "toKbPaymentMethod")
        .bean("extendedKillBillClient", "createOrReplacePaymentMethod(${body})")
        .log(LoggingLevel.INFO, "Payment method created");

    log.debug("sts payment method route created");

  }

}
