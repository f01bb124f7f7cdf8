/*
 * Registers a Quartz-driven route that calls doTrigger on the installmentDueInvoicingTrigger bean
 * each time the cron expression in installment.invoicing.job.cron fires; no broker message is
 * involved.
 */
package com.renleza.cartwheel.billing.route;

import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Triggers invoicing of due installments on a configured cron schedule
 */
@Component
public class InstallmentInvoicingTriggerRoute extends SpringRouteBuilder {

  private static final Logger log =
      LoggerFactory.getLogger(InstallmentInvoicingTriggerRoute.class);

  @Override
  public void configure() throws Exception {
    // This route shares the invoice_group Quartz group with the overdue-payments trigger, and the
    // trigger name is what keeps the two jobs apart.
    from("quartz2://invoice_group/trigger_due_installments_invoicing?"
        + "cron={{installment.invoicing.job.cron}}")
            .bean("installmentDueInvoicingTrigger", "doTrigger")
            .end();

    log.debug("Route Due Installment Invoicing Trigger initialized");

  }
}
