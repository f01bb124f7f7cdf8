/*
 * Actions that can be applied to an account, each carrying a reason string.
 */
package com.renleza.cartwheel.billing.config;

public enum AccountAction {
    SUSPEND {
        @Override
        public String reason() {
            return "max_limit_exceeded";
        }
    }, RESUME {
        @Override
        public String reason() {
            // Resuming needs no reason, so an empty string is returned.
            return "";
        }
    };

    public abstract String reason();
}
