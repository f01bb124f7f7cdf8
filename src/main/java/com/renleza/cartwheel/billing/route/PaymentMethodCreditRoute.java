/*
 * Handles payment-method creation events for credits. Each JSON body becomes a CartwheelCredit,
 * and repeats with the same credit id are dropped through a JPA idempotent repository named
 * CreditPaymentMethodCreated. PaymentMethodCreditTransformer then turns the credit into a map
 * holding an optional account and the credit. When an account is present, it is created first with
 * its custom fields, tags and audit values. The credit, kept in a header, is then turned into a
 * payment method and created or replaced.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.kb.AccountDoesNotExistException;
import com.renleza.cartwheel.billing.kb.transformer.PaymentMethodCreditTransformer;
import com.renleza.cartwheel.billing.model.CartwheelCredit;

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
public class PaymentMethodCreditRoute extends RouteBuilder {

  private static final Logger log = LoggerFactory.getLogger(PaymentMethodCreditRoute.class);

  public static final String ROUTING_CARTWHEEL_PAYMENT_METHOD_CREATED =
      "cartwheel.credit.payment_method.created";

  public static final String URI = "rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?"
      + "autoAck=false&username={{broker.username}}&password={{broker.password}}"
      + "&vhost={{broker.vhost}}&routingKey=" + ROUTING_CARTWHEEL_PAYMENT_METHOD_CREATED
      + "&exchangeType=topic&autoDelete=false&queue=billing_payment_method_credit_created_queue"
      + "&automaticRecoveryEnabled=true";

  @Autowired
  private EntityManagerFactory entityManagerFactory;

  @Override
  public void configure() throws Exception {
    // An AccountDoesNotExistException raised in this route is retried up to 3 more times, 30000 ms
    // apart, before the exchange fails; other exceptions get the default error handling.
    from(URI).onException(AccountDoesNotExistException.class)
        .maximumRedeliveries(3)
        .redeliveryDelay(30000)
        .end()
        .unmarshal()
        .json(JsonLibrary.Jackson, CartwheelCredit.class)
        .idempotentConsumer(simple("${body.id}"),
            JpaMessageIdRepository.jpaMessageIdRepository(entityManagerFactory, "CreditPaymentMethodCreated"))
            .skipDuplicate(false)
            .filter(property(Exchange.DUPLICATE_MESSAGE).isEqualTo(true))
            .log(LoggingLevel.INFO, "skipping duplicate ")
            .stop()
        .end()
        .bean(PaymentMethodCreditTransformer.class, "toKbAccount")
        .setHeader("credit", simple("${body[credit]}"))
        .choice()
        .when(simple("${body[account]} != null"))
        .bean("extendedKillBillClient", "createAccountWithCustomFields(${body[account][account]}, ${body[account][customFields]}, ${body[account][tags]},"
            + " ${body[account][createdBy]}, ${body[account][reason]}, ${body[account][comment]})")
        .end()
        .bean(PaymentMethodCreditTransformer.class, "toKbPaymentMethod(${header.credit})")
        .bean("extendedKillBillClient", "createOrReplacePaymentMethod(${body})")
        .log(LoggingLevel.INFO, "Payment method created");

    log.debug("credit payment method credit route created");
  }

}
