package com.brarilix.southbound.gateway.protocol.error;

import com.brarilix.southbound.gateway.protocol.Response;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A failure as a response element: the key, the bare message and the additional info of the
 * exception, under the id of the request that caused it (null when unknown).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ErrorResponse extends Response {

    private ErrorKey key;
    private String message;
    private List<String> additionalInfo;

    public ErrorResponse(ProtocolGatewayException e) {
        super(e.getRequest() == null ? null : e.getRequest().getId());
        this.key = e.getKey();
        this.message = e.getMessageString();
        this.additionalInfo = e.getAdditionalInfo();
    }
}
