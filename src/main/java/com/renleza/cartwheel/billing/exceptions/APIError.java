/*
 * JAX-RS exception that carries a ready-built JSON error response.
 */
package com.renleza.cartwheel.billing.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class APIError extends WebApplicationException {
    /**
     * Without arguments, the response is always status 400 with a fixed service-unavailable JSON
     * body using code "1".
     */
    public APIError() {
        super(Response
                .status(Response.Status.BAD_REQUEST)
                .entity("{\"code\":\"1\", \"message\":\"Service is not available now, please try again later\"}")
                .type(MediaType.APPLICATION_JSON)
                .build());
    }
    
    /**
     * The message is sent unchanged and labelled as JSON, so callers must pass JSON text
     * themselves.
     */
    public APIError(String message,int statusCode) {
        super(Response
                .status(statusCode)
                .entity(message)
                .type(MediaType.APPLICATION_JSON)
                .build());
    }
}
