package com.brarilix.southbound.gateway.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event sent to every subscriber of the gateway's event stream.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Event {

    private Type type;
    private String message;

    public enum Type {
        INFO
    }
}
