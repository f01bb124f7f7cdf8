/*
 * Consumes deal-started events from the RabbitMQ topic exchange and stores an account budget for
 * each deal that qualifies. Each JSON body is unmarshalled into a Deal and its id is copied into a
 * dealId header. Then accountBudgetTransformer.filter decides whether to go on: a null body means
 * skip and log, otherwise toAccountBudget builds the entity and the accountBudgetRepository bean
 * saves it. The queue name is public so that AccountBudgetUpdateRoute can bind edited-deal events
 * to the same queue.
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
public class AccountBudgetRoute extends SpringRouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(AccountBudgetRoute.class);

    public static final String ROUTING_CARTWHEEL_DEAL_STARTED = "cartwheel.deal.started";

    public static final String ACCOUNT_BUDGET_QUEUE = "billing_account_budget_queue";

    /**
     * Spring leaves the {{...}} placeholders untouched because they are not ${...}; Camel resolves
     * them when the endpoint is created. With autoAck=false the consumer acknowledges after
     * processing rather than on delivery.
     */
    @Value("rabbitmq://{{broker.url}}/{{cartwheel.events.topic.name}}?autoAck=false&username={{broker.username}}&password={{broker.password}}&vhost={{broker.vhost}}&routingKey="
            + ROUTING_CARTWHEEL_DEAL_STARTED
            + "&exchangeType=topic&autoDelete=false&queue="
            + ACCOUNT_BUDGET_QUEUE
            + "&automaticRecoveryEnabled=true")
    private String inputSource;

    @Autowired
    private AccountBudgetRepository accountBudgetRepository;

    @Autowired
    private DataFormat json;

    @Override
    public void configure() throws Exception {
        log.debug("account budget edit route created");
        // The UNMARSHAL_TYPE header tells the shared Jackson data format which class to build.
        // dealId is captured before filter because filter may replace the body with null.
        // getText() gives back the expression text itself, so the skip message carries
        // ${header.dealId}, which log() then resolves for each message.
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
