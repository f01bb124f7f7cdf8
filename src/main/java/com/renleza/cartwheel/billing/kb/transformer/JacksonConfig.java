/*
 * Declares the Jackson setups used by the Camel routes and Spring. The json bean is the routes'
 * explicit data format. The objectMapper bean is a plain mapper for code that injects one. The
 * factory bean supplies fresh formats for unmarshal().json(JsonLibrary.Jackson, ...).
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.apache.camel.component.jackson.JacksonDataFormat;
import org.apache.camel.spi.DataFormatFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JacksonConfig {
    @Bean
    public JacksonDataFormat json() {
        // Dates are written as text rather than timestamps; unknown properties are ignored
        JacksonDataFormat json = new JacksonDataFormat(new ObjectMapper(), Object.class);
        // the routes name the type to read in the CamelJacksonUnmarshalType header
        json.setAllowUnmarshallType(true);
        // Both modules are needed so java.time and Joda date types can be read and written at all.
        json.getObjectMapper().registerModule(new JavaTimeModule());
        json.getObjectMapper().registerModule(new JodaModule());
        json.disableFeature(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
        json.disableFeature(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        json.disableFeature(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // JSON decimals are read as BigDecimal rather than double, so an amount like 10.10 keeps
        // exactly two decimal places.
        json.enableFeature(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        json.disableFeature(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS);
        return json;

    }

    @Bean
    public ObjectMapper objectMapper() {
        // Unlike the json bean, this mapper keeps Jackson's default of writing dates as numeric
        // timestamps. It shares only the module set and the rule that unknown properties are
        // ignored.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new JodaModule());
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * The format behind the routes' unmarshal().json(JsonLibrary.Jackson, ...): it reads Joda
     * dates, such as those of usage records.
     */
    @Bean(name = "json-jackson-dataformat-factory")
    public DataFormatFactory jsonJacksonDataFormatFactory() {
        // Each call creates a new format. The module is given by class name, so Camel loads and
        // registers JodaModule itself.
        return () -> {
            JacksonDataFormat json = new JacksonDataFormat();
            json.setModuleClassNames(JodaModule.class.getName());
            return json;
        };
    }
}
