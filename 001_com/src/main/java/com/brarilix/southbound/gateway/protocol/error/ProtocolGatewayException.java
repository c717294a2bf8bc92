/*
 * Base checked exception for the protocol gateway. Every instance carries an ErrorKey, and it may
 * also carry the failing request and a list of extra strings that subclasses fill. getMessage puts
 * the key in front, so callers that want the bare text use getMessageString.
 */
package com.brarilix.southbound.gateway.protocol.error;

import com.brarilix.southbound.gateway.protocol.Request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class ProtocolGatewayException extends Exception {

    private final ErrorKey key;
    @Setter
    private Request request;

    @Setter
    private List<String> additionalInfo = new ArrayList<>();

    public ProtocolGatewayException(ErrorKey key) {
        this.key = key;
    }

    public ProtocolGatewayException(String message, ErrorKey key) {
        super(message);
        this.key = key;
    }

    /**
     * With only a cause, Exception uses cause.toString() as the message.
     */
    public ProtocolGatewayException(Throwable cause, ErrorKey key) {
        super(cause);
        this.key = key;
    }

    public ProtocolGatewayException(String message, Throwable cause, ErrorKey key) {
        super(message, cause);
        this.key = key;
    }

    public ProtocolGatewayException(String message, ErrorKey key, Request request) {
        super(message);
        this.key = key;
        this.request = request;
    }

    public void addAdditionalInfo(String info) {
        this.additionalInfo.add(info);
    }

    @Override
    public String getMessage() {
        // For example, TIMEOUT with no message gives "key: TIMEOUT, message: null".
        return "key: " + key + ", message: " + super.getMessage();
    }

    public String getMessageString() {
        return super.getMessage();
    }
}
