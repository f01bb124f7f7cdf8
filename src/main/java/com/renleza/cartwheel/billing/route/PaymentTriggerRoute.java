/*
 * Each time the cron expression in overdue.payments.job.cron fires, logs a start line and calls
 * triggerOverduePayments on the paymentTrigger bean; no broker message is consumed or sent.
 */
package com.renleza.cartwheel.billing.route;

import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Triggers processing of overdue payments on a configured cron schedule
 */
@Component
public class PaymentTriggerRoute extends SpringRouteBuilder {
  private static final Logger log =
      LoggerFactory.getLogger(PaymentTriggerRoute.class);

  @Override
  public void configure() throws Exception {
    from("quartz2://invoice_group/trigger_overdue_payments?"
      + "cron={{overdue.payments.job.cron}}")
        .log("Trigger Overdue Payments Cron Started")
        .bean("paymentTrigger", "triggerOverduePayments")
        .end();
    log.debug("Trigger Overdue Payments route created");
  }
}
