/*
 * Spring configuration that builds the Kill Bill HTTP client from the connection settings, wraps
 * it in a Kill Bill client, and registers the broker client used for publishing events.
 */
package com.renleza.cartwheel.billing.config;

import com.renleza.cartwheel.billing.client.BrokerClient;
import com.renleza.cartwheel.billing.client.RabbitMQClient;

import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KillBillConfig {
    @Autowired
    private KbConnectionSettings settings;

    /**
     * As a worked case, a connect timeout setting of 30 reaches the HTTP client as 30000.
     */
    @Bean
    public KillBillHttpClient killBillHttpClient(){
        // timeouts are configured in seconds and passed on in milliseconds
        return new KillBillHttpClient(settings.getServerUrl(),
                settings.getUsername(),
                settings.getPassword(),
                settings.getApiKey(),
                settings.getApiSecret(),
                null,
                null,
                settings.getHttpConnectTimeout()*1000,
                settings.getHttpReadTimeout()*1000,
                settings.getHttpRequestTimeout()*1000);
    }

    @Bean
    public KillBillClient killBillClient(KillBillHttpClient killBillHttpClient){
        return new KillBillClient(killBillHttpClient);
    }

    @Bean
    public BrokerClient brokerClient(){
        // The instance is created directly here, and Spring then injects its autowired factory and
        // topic value as it does for any bean.
        return new RabbitMQClient();
    }
}
