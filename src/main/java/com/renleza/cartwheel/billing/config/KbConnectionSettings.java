package com.renleza.cartwheel.billing.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Kill Bill server and credentials, from the killbill.* settings. Timeouts are in seconds.
 */
@Data
@Component
@ConfigurationProperties(prefix = "killbill")
public class KbConnectionSettings {
    private String serverUrl;
    private String username;
    private String password;
    private String apiKey;
    private String apiSecret;
    private int httpConnectTimeout;
    private int httpReadTimeout;
    private int httpRequestTimeout;
}
