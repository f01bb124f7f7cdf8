/*
 * Declares the contract for publishing a text message to a message broker under a routing key;
 * implementations report success through the boolean result and failure through the declared
 * exceptions.
 */
package com.renleza.cartwheel.billing.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import org.springframework.stereotype.Component;

@Component
public interface BrokerClient {
    /**
     * @param message    Payload message
     * @param routingKey Routing key
     */
    boolean send(String message, String routingKey) throws NoSuchAlgorithmException, KeyManagementException, URISyntaxException, IOException, TimeoutException;
}
