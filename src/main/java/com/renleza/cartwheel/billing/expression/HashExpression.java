/*
 * Camel expression that turns a payment method into a Base64-encoded SHA-256 hash of its card
 * token followed by its account id.
 */
package com.renleza.cartwheel.billing.expression;

import com.renleza.cartwheel.billing.model.STSPaymentMethod;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.camel.Exchange;
import org.apache.camel.Expression;

public class HashExpression implements Expression {
    private Expression expression;

    public HashExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * Static factory so the hash can be written inline in Camel route definitions.
     */
    public static HashExpression hash(Expression expression) {
        return new HashExpression(expression);
    }

    @Override
    public <T> T evaluate(Exchange exchange, Class<T> type) {
        // A null result from the inner expression makes the getter calls below throw
        // NullPointerException.
        STSPaymentMethod value = expression.evaluate(exchange, STSPaymentMethod.class);

        MessageDigest digest = null;
        try {
            // Java platforms are required to provide SHA-256, so the wrapped exception is not
            // expected in practice.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // A null token or account id is concatenated as the text "null".
        String hashString = value.getCcToken() + value.getAccountId();
        byte[] hash = digest.digest(hashString.getBytes(StandardCharsets.UTF_8));

        // The 32-byte digest always encodes to a 44-character Base64 string.
        byte[] encoded = Base64.getEncoder().encode(hash);

        // A String is returned whatever type was requested, through an unchecked cast.
        return (T) new String(encoded, StandardCharsets.UTF_8);
    }
}
