/*
 * Base class that starts the whole billing application on a random port, with a Kill Bill client
 * and a REST template wired in. A static block first starts KillBillStub and STCServicesStub on
 * free ports and sets system properties pointing the application at them and at a local PostgreSQL
 * before any context is built. Before each test, a fresh RabbitMQ connection binds a server-named
 * queue to every routing key on cartwheel.events, and decoded messages are filed per routing key
 * for awaitPublished and nothingPublished. Static helpers build platform event payloads, and await
 * polls until a condition holds. DirtiesContext discards the context after the class.
 */
package com.renleza.cartwheel.billing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import killbill.KillBillStub;
import stc.STCServicesStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.killbill.billing.client.KillBillClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertTrue;

/**
 * Starts the service as it runs, against the Kill Bill stand-in and the STC replacement started in
 * this process, the real RabbitMQ and PostgreSQL; publishes and reads events on the topic exchange.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = BillingServicesApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
public abstract class ServiceTestSupport {

    /**
     * Static, so one server per loaded test class; port 0 below lets the operating system choose a
     * free port, read back through port().
     */
    protected static final KillBillStub kb;
    protected static final String STC_ACCOUNT = "77001";
    protected static final String STC_BROKEN_ACCOUNT = "77002";

    static {
        try {
            kb = new KillBillStub(0);
            // 77001 has one active wallet and one paid payment; in 77002, payment_methods is a
            // string rather than a list. Both ids are below the newId range, so they cannot clash
            // with generated accounts.
            File stcData = File.createTempFile("stc", ".json");
            Files.write(stcData.toPath(), ("{\"" + STC_ACCOUNT + "\": {\"payment_methods\": [{\"id\": \"stc-1\", \"account_id\": \"" + STC_ACCOUNT
                    + "\", \"status\": \"Active\", \"type\": \"Wallet\", \"details\": {\"mobile\": \"0500000000\"}, \"created_at\": \"2026-01-02T10:00:00Z\"}],"
                    + " \"payments\": [{\"id\": \"stc-pay-1\", \"account_id\": \"" + STC_ACCOUNT + "\", \"amount\": 15.5, \"currency\": \"SAR\", \"status\": \"paid\"}]},"
                    + " \"" + STC_BROKEN_ACCOUNT + "\": {\"payment_methods\": \"unreadable\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            STCServicesStub stc = new STCServicesStub(0, stcData);
            // These properties must exist before Spring reads configuration, which is why they are
            // set during class initialisation and not in a Before method.
            System.setProperty("killbill.server-url", "http://127.0.0.1:" + kb.port());
            System.setProperty("stc.services.url", "http://127.0.0.1:" + stc.port() + "/");
            System.setProperty("spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/test");
        } catch (Exception e) {
            // A failure to start either server fails class loading, so no test runs against a
            // partial setup.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Used both to serialise outgoing payloads and to decode captured messages.
     */
    protected final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    protected KillBillClient killBillClient;

    @Autowired
    protected TestRestTemplate rest;

    private Connection connection;
    private Channel channel;
    /**
     * Written by the consumer thread and polled by the test thread, so it is concurrent. JUnit
     * makes a new instance per test, so messages never carry over between tests.
     */
    private final Map<String, BlockingQueue<Map<String, Object>>> published = new ConcurrentHashMap<>();

    @Before
    public void listen() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        connection = factory.newConnection();
        channel = connection.createChannel();
        // With no arguments the client declares a server-named, exclusive, auto-deleting queue;
        // the # binding catches every routing key, including the test's own publishes.
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, "cartwheel.events", "#");
        channel.basicConsume(queue, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                Map<String, Object> message = new HashMap<>();
                try {
                    // Bodies that are not JSON objects fail to map and are kept as text under raw.
                    message = mapper.readValue(body, Map.class);
                } catch (Exception notAnObject) {
                    message.put("raw", new String(body, StandardCharsets.UTF_8));
                }
                if (properties.getHeaders() != null && properties.getHeaders().get("eventName") != null) {
                    // The eventName header is copied into the map and overwrites any body field
                    // with that name.
                    message.put("eventName", properties.getHeaders().get("eventName").toString());
                }
                queue(envelope.getRoutingKey()).add(message);
            }
        });
    }

    @After
    public void close() throws Exception {
        // Closing the connection also drops the exclusive queue and its binding.
        connection.close();
    }

    private BlockingQueue<Map<String, Object>> queue(String routingKey) {
        // computeIfAbsent lets the consumer and a waiting poller share one queue, whichever of
        // them asks first.
        return published.computeIfAbsent(routingKey, k -> new LinkedBlockingQueue<>());
    }

    protected void publish(String routingKey, Object body) throws Exception {
        // Strings go out unchanged and anything else as JSON, with no message properties or
        // headers.
        channel.basicPublish("cartwheel.events", routingKey, null,
                (body instanceof String ? (String) body : mapper.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8));
    }

    protected void publishToQueue(String queue, Object body) throws Exception {
        // The default exchange routes straight to the named queue, bypassing cartwheel.events, so
        // the listener never sees these messages.
        channel.basicPublish("", queue, null, mapper.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The next message published with the routing key, or null after 20 seconds. */
    protected Map<String, Object> awaitPublished(String routingKey) throws InterruptedException {
        // Polling removes the message, so successive calls return successive messages.
        return queue(routingKey).poll(20, TimeUnit.SECONDS);
    }

    protected boolean nothingPublished(String routingKey) throws InterruptedException {
        // Waits three seconds; a message that arrives in that time is consumed.
        return queue(routingKey).poll(3, TimeUnit.SECONDS) == null;
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 200 ms for 20 seconds. An exception thrown by the condition leaves the loop
        // at once instead of being retried.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
        }
        // One last check after the deadline, failing with this message if it is still false.
        assertTrue("condition not met in 20 s", condition.call());
    }

    protected static int newId() {
        // Random ids from 1,000,000 up make clashes between reruns against the same database and
        // Kill Bill unlikely, though not impossible.
        return ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE);
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Takes alternating keys and values; an odd count throws
            // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** An account agreement as the platform publishes it. */
    protected static Map<String, Object> agreement(int accountId, String customerIdType) {
        // Bill cycle day 1 is the value the calculator tests assume.
        return map("account", map("id", accountId, "name", "Account " + accountId, "currency", "SAR", "email", accountId + "@example.com",
                "mobile_no", "0500000000", "country", "SA", "bill_cycle_day", 1, "customer_id_type", customerIdType,
                "customer_number", "CN-" + accountId, "customer_id", "C-" + accountId));
    }

    /** Creates the Kill Bill account of a Cartwheel account through the agreement route. */
    protected void createAccount(int accountId) throws Exception {
        publish("cartwheel.account.agreement.accepted", agreement(accountId, "NATIONAL_ID"));
        // Returns once a lookup by external key yields an account; an exception from the lookup
        // ends the wait.
        await(() -> killBillClient.getAccount(String.valueOf(accountId)) != null);
    }

    /** A subscription as the platform publishes it, with a monthly evergreen price. */
    protected static Map<String, Object> subscription(String id, int customer, String site, String billingType, String planType, String price) {
        // The start date and override price are defaults that callers replace as needed, for
        // example start for overdue invoices.
        return map("id", id, "customer", map("id", String.valueOf(customer), "site", map("domain", site)),
                "service", map("slug", "cloud-server", "billing_type", billingType),
                "plan_price", map("slug", "cloud-server-monthly", "plan", map("slug", "cloud-server", "type", planType),
                        "phases", java.util.Collections.singletonList(map("type", "evergreen", "billing_period", "monthly",
                                "prices", java.util.Collections.singletonList(map("type", "recurring", "value", new java.math.BigDecimal(price)))))),
                "start", "2026-12-01T00:00:00.000000+0000", "override_price", new java.math.BigDecimal(price),
                "price_list", map("slug", "DEFAULT"));
    }

    /** The subscription message with one installment plan. */
    protected static Map<String, Object> withInstallments(Map<String, Object> subscription, int months, int total) {
        // Replaces any earlier plan with a single one of the given duration and total.
        subscription.put("installment_plan", java.util.Collections.singletonList(map("duration", months, "full_price", total)));
        return subscription;
    }

    /** A usage message for the subscription keyed by the bundle id, with one record of a unit. */
    protected static Map<String, Object> usage(String id, String recordDate, int amount) {
        // A fresh transaction id per call keeps repeated usage messages distinct.
        return map("id", id, "transaction_id", "tx-" + newId(), "subscription_usage_record", map("subscriptionId", java.util.UUID.randomUUID().toString(),
                "unitUsageRecords", java.util.Collections.singletonList(map("unitType", "gb",
                        "usageRecords", java.util.Collections.singletonList(map("recordDate", recordDate, "amount", amount))))));
    }

    /** Creates a subscription through the subscription route and returns its Kill Bill id. */
    protected java.util.UUID createSubscription(Map<String, Object> subscription) throws Exception {
        publish("cartwheel.subscription.activated", subscription);
        // Takes the next creation event; subscriptions created one after another within a test are
        // paired with their events in order.
        Map<String, Object> created = awaitPublished("kb.subscription.created");
        // A null here means no creation event arrived within 20 seconds.
        assertTrue(created != null);
        return java.util.UUID.fromString((String) created.get("subscriptionId"));
    }
}
