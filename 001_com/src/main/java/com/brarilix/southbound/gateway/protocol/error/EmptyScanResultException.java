/*
 * Signals that a scan on a network interface found no devices, tagged EMPTY_RESULT and keeping the
 * protocol name.
 */
package com.brarilix.southbound.gateway.protocol.error;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class EmptyScanResultException extends ProtocolGatewayException {

    private final String protocol;

    public EmptyScanResultException(String networkInterface, String protocol) {
        super("Empty result for a " + protocol + "-scan on network interface " + networkInterface, ErrorKey.EMPTY_RESULT);
        // The info list ends up as protocol, then interface.
        addAdditionalInfo(protocol);
        addAdditionalInfo(networkInterface);
        this.protocol = protocol;
    }
}
