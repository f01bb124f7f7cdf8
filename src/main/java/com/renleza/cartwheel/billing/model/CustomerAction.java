/*
 * Pairs an account id with an action to take on it and the reason for that action.
 */
package com.renleza.cartwheel.billing.model;

import com.renleza.cartwheel.billing.config.AccountAction;

import lombok.Data;

@Data
public class CustomerAction {
    private String id;
    private AccountAction action;
    private String reason;
}
