/*
 * Checked exception that carries a message about an account that could not be found.
 */
package com.renleza.cartwheel.billing.kb;

public class AccountDoesNotExistException extends Exception {
    public AccountDoesNotExistException(String message) {
        super(message);
    }
}
