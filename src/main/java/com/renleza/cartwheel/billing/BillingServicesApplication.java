/*
 * Boots the Spring application with scheduled tasks turned on, and scans JPA entities both under
 * com.renleza and in the package of Camel's MessageProcessed, so that entity is mapped alongside
 * the billing entities.
 */
package com.renleza.cartwheel.billing;

import org.apache.camel.processor.idempotent.jpa.MessageProcessed;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EntityScan(basePackageClasses = MessageProcessed.class, basePackages = "com.renleza")
public class BillingServicesApplication {

    public static void main(String[] args) {
        SpringApplication.run(BillingServicesApplication.class, args);
    }
}
