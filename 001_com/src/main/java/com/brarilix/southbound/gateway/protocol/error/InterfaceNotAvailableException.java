/*
 * Signals that a named network interface cannot serve a protocol's scan, reported as BAD_ARGUMENT.
 */
package com.brarilix.southbound.gateway.protocol.error;

import lombok.ToString;

@ToString
public class InterfaceNotAvailableException extends ProtocolGatewayException {

    public InterfaceNotAvailableException(String networkInterface, String protocol) {
        super("Network interface " + networkInterface + " is not available for a " + protocol + "-scan", ErrorKey.BAD_ARGUMENT);
        // The info order is protocol first, then interface.
        addAdditionalInfo(protocol);
        addAdditionalInfo(networkInterface);
    }
}
