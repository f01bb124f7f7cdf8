/*
 * Publishes one UTF-8 text message per call to the broker named by the four injected settings.
 * Each call opens a new connection, opens a channel on it, publishes to the given exchange under
 * the given routing key, and closes the connection in a finally block. No connection or channel is
 * kept between calls.
 */
package com.renleza.cartwheel.billing.client;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Publishes one message on a topic exchange of the broker named by the broker.* settings.
 */
@Component
public class RabbitConnectionFactory {

    /**
     * Passed to setHost, so it is used as a host name. The port is left at the client library's
     * default.
     */
    @Value("${broker.url}")
    private String host;
    @Value("${broker.username}")
    private String username;
    @Value("${broker.password}")
    private String password;
    @Value("${broker.vhost}")
    private String vhost;

    public void send(String message, String routingKey, String topic) throws NoSuchAlgorithmException, KeyManagementException, URISyntaxException, IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setUsername(username);
        factory.setPassword(password);
        factory.setVirtualHost(vhost);
        // This is a new connection for every message. Most of the checked exceptions in the
        // method's signature come from this call and from the publish below.
        Connection connection = factory.newConnection();
        try {
            Channel channel = connection.createChannel();
            // The topic argument is the exchange name. Null properties send the message with no
            // headers or content type.
            channel.basicPublish(topic, routingKey, null, message.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing the connection also closes the channel opened on it. This runs even when
            // publishing throws, so a failed send leaves no connection open.
            connection.close();
        }
    }
}
