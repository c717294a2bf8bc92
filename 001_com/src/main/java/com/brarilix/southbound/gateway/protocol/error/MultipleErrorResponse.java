/*
 * Bundles several gateway exceptions into one response element, so a caller gets all of a call's
 * failures together.
 */
package com.brarilix.southbound.gateway.protocol.error;

import com.brarilix.southbound.gateway.protocol.Response;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Several failures of one call, one {@link ErrorResponse} each.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class MultipleErrorResponse extends Response {

    private List<ErrorResponse> errors;

    public MultipleErrorResponse(List<ProtocolGatewayException> exceptions) {
        // The order of the exceptions is kept, so the first one becomes errors[0]. toList returns
        // an unmodifiable list, so any change needs a copy.
        this.errors = exceptions.stream().map(ErrorResponse::new).toList();
    }
}
