/*
 * Consumes deal-edited events and runs the same steps as AccountBudgetRoute: unmarshal a Deal,
 * keep its id in a dealId header, run accountBudgetTransformer.filter, then build and save an
 * account budget or log a skip. The steps match the other route step for step, so a change to the
 * budget logic has to be made in both classes. Whether save inserts or overwrites an existing
 * budget is decided by the repository and entity, not by this route.
 */
package com.renleza.cartwheel.billing.route;

import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.model.Deal;

import org.apache.camel.component.jackson.JacksonConstants;
import org.apache.camel.spi.DataFormat;
import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AccountBudgetUpdateRoute extends SpringRouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(AccountBudgetUpdateRoute.class);

    /**
     * The routing key for deal edits, bound to the shared budget queue in the endpoint below.
     */
    public static final String ROUTING_CARTWHEEL_DEAL_EDITED = "cartwheel.deal.edited";

    /**
     * The queue is AccountBudgetRoute's. Both deal keys feed one queue and the two routes compete
     * for its messages, so each must handle either event.
     */
    @Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey="
            + ROUTING_CARTWHEEL_DEAL_EDITED
            + "&exchangeType=topic&autoDelete=false&queue="
            + AccountBudgetRoute.ACCOUNT_BUDGET_QUEUE
            + "&automaticRecoveryEnabled=true")
    private String inputSource;

    @Autowired
    private AccountBudgetRepository accountBudgetRepository;

    @Autowired
    private DataFormat json;

    @Override
    public void configure() throws Exception {
        log.debug("account budget route created ");
        // A null body after filter selects the otherwise branch, so nothing is saved for that
        // deal. The skip message is built from the expression text ${header.dealId}, which log()
        // evaluates for each message, so the real deal id appears in the log even though the body
        // is null by then.
        from(inputSource).
                setHeader(JacksonConstants.UNMARSHAL_TYPE, simple(Deal.class.getCanonicalName())).unmarshal(json).
                setHeader("dealId", simple("${body.id}")).
                bean("accountBudgetTransformer", "filter").
                choice().
                when(body().isNotNull()).
                bean("accountBudgetTransformer", "toAccountBudget").
                bean("accountBudgetRepository", "save").
                log("Account Budget info has been stored in database").
                otherwise().
                log("Creating account budget has been skipped for deal (id: " + simple("${header.dealId}").getText() + ") because it doesn't have max amount").
                end();
    }


}
