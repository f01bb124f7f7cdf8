/*
 * Builds the Retrofit client for the STC services API from the stc.services.url setting. The
 * client is exposed as a Spring bean, so other components call the API through the
 * STCServicesClientAPI interface.
 */
package com.renleza.cartwheel.billing.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renleza.cartwheel.billing.client.STCServicesClientAPI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import retrofit.JacksonConverterFactory;
import retrofit.Retrofit;

@Configuration
public class STCServicesConfig {

    @Value("${stc.services.url}")
    private String baseUrl;

    /**
     * Gives other components the same configured URL that the Retrofit client is built on.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    @Bean
    public STCServicesClientAPI stcServicesClientAPI(ObjectMapper objectMapper) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
                .create(STCServicesClientAPI.class);
    }
}
