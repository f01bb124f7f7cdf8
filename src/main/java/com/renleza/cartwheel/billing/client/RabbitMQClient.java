/*
 * Publishes messages to RabbitMQ by passing each message, its routing key and the configured topic
 * name to an injected connection factory.
 */
package com.renleza.cartwheel.billing.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RabbitMQClient implements BrokerClient {

    @Autowired
    RabbitConnectionFactory rabbitConnectionFactory;

    /**
     * Filled from the cartwheel.events.topic.name property, so every message from this client goes
     * to the same topic.
     */
    @Value("${cartwheel.events.topic.name}")
    private String topic;


    @Override
    public boolean send(String message,String routingKey) throws NoSuchAlgorithmException, KeyManagementException, URISyntaxException, IOException, TimeoutException {
        rabbitConnectionFactory.send(message,routingKey,topic);
        // True is returned whenever the factory call returns, so callers learn of failures only
        // through exceptions.
        return true;
    }
}
