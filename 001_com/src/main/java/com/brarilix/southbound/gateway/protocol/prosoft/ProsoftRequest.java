/*
 * Describes one request to Prosoft devices and renders it as the text message sent to them. A
 * command picks the message layout, the protocol name is fixed to "prosoft", and the payload is
 * left out of JSON, so only the raw fields are serialized.
 */
package com.brarilix.southbound.gateway.protocol.prosoft;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.brarilix.southbound.gateway.protocol.Request;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ProsoftRequest extends Request {
    public static final String PROTOCOL_PROSOFT = "prosoft";

    /**
     * An empty interface list is left out of the JSON entirely rather than written as an empty
     * array.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> networkInterfaces = new ArrayList<>();

    private long timeout = 10000;

    private Command command;

    private String serialNumber;
    private ProsoftAddress address;

    public ProsoftRequest(Command command) {
        this.command = command;
    }

    @Override
    public String getProtocol() {
        return PROTOCOL_PROSOFT;
    }

    @JsonIgnore
    public String getPayload() {
        // Each line of the message is one field, joined with "\n". SCAN needs nothing else, but
        // the other two commands read serialNumber and address, so both must be set first. For
        // example, REMOVE_TEMP_IP gives three lines: "RemoveTempIPRQ", the serial number, then the
        // MAC address.
        return switch (command) {
            case SCAN -> "DiscoverRQ";
            case REMOVE_TEMP_IP -> String.join("\n",
                    "RemoveTempIPRQ", serialNumber, address.getMacAddress()
            );
            case CHANGE_TEMP_IP -> String.join("\n",
                    "ChangeTempIPRQ", serialNumber, address.getMacAddress(),
                    address.getIpAddress().getHostAddress(), address.getNetmask().getHostAddress()
            );
        };
    }

    public enum Command {
        SCAN,
        REMOVE_TEMP_IP,
        CHANGE_TEMP_IP
    }
}
