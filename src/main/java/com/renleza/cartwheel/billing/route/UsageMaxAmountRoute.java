/*
 * On the cron in budget.forecast.job.cron, asks the accountBudgetForecastCalculator bean which
 * accounts need action and splits the returned collection into one exchange per item. Items whose
 * action is SUSPEND or RESUME get the event name and routing key defined in
 * CartwheelAccountStatusRoute. Every item, whatever its action, is then marshalled to JSON and
 * sent to the topic exchange.
 */
package com.renleza.cartwheel.billing.route;

import org.apache.camel.spi.DataFormat;
import org.apache.camel.spring.SpringRouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * provide quartz job that searches for every pay per usage subscription that reached max amount and
 * publishes suspend or resume account events.
 * */
@Component
public class UsageMaxAmountRoute extends SpringRouteBuilder {
	private final static Logger log = LoggerFactory.getLogger(UsageMaxAmountRoute.class);


	
	@Autowired
	private DataFormat json;
	
	/**
	 * Spring injects this literal unchanged, and Camel resolves the {{...}} placeholders when it
	 * creates the endpoint; unlike the other routes, the port is given explicitly.
	 */
	@Value("rabbitmq://{{broker.url}}:5672/{{cartwheel.events.topic.name}}?username={{broker.username}}&password={{broker.password}}"
			+ "&vhost={{broker.vhost}}&exchangeType=topic&autoDelete=false") 
	private String rabbitmqTopic;

	/**
	 * Configure method of camel route
	 */
	@Override
	public void configure() throws Exception {
		
		// Items with any other action skip both header settings but still reach the marshal and
		// send steps after the choice.
		from("quartz2://cdr_group/cdr_timer?cron={{budget.forecast.job.cron}}")
		.bean("accountBudgetForecastCalculator", "isAmountReachedMaxAmount")
		.split().simple("${body}")
		.choice()
			.when(simple("${body.action} == ${type:com.renleza.cartwheel.billing.config.AccountAction.SUSPEND}"))
			.setHeader("eventName", simple(CartwheelAccountStatusRoute.ACCOUNT_SUSPENDED))
			.setHeader("rabbitmq.ROUTING_KEY", simple(CartwheelAccountStatusRoute.ROUTING_ACCOUNT_SUSPENDED))
			.when(simple("${body.action} == ${type:com.renleza.cartwheel.billing.config.AccountAction.RESUME}"))
			.setHeader("eventName", simple(CartwheelAccountStatusRoute.ACCOUNT_RESUMED))
			.setHeader("rabbitmq.ROUTING_KEY", simple(CartwheelAccountStatusRoute.ROUTING_ACCOUNT_RESUMED))
		.end()
		.setHeader("Content-Type", simple("application/json"))
		.marshal(json)
		.to(rabbitmqTopic);
	}
}
