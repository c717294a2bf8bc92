/*
 * Abstract base for all protocol responses, serialized by Jackson with a "type" property naming
 * the concrete subtype. On reading, that property picks one of the seven registered subtypes,
 * covering both protocol results and error responses. The only shared state is the id of the
 * request being answered.
 */
package com.brarilix.southbound.gateway.protocol;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.brarilix.southbound.gateway.protocol.error.ErrorResponse;
import com.brarilix.southbound.gateway.protocol.error.MultipleErrorResponse;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryResponse;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;
import com.brarilix.southbound.gateway.protocol.icmp.IcmpResponse;
import com.brarilix.southbound.gateway.protocol.prosoft.ProsoftResponse;
import com.brarilix.southbound.gateway.protocol.sql.SqlResponse;

import java.io.Serializable;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Root of the hierarchy of possible responses. From this class all possible
 * responses will be derived.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // No names are given here, so each subtype's id comes from its own type name, or by
        // default its unqualified class name.
        @JsonSubTypes.Type(value = HiDiscoveryResponse.class),
        @JsonSubTypes.Type(value = HttpResponse.class),
        @JsonSubTypes.Type(value = SqlResponse.class),
        @JsonSubTypes.Type(value = IcmpResponse.class),
        @JsonSubTypes.Type(value = ProsoftResponse.class),
        @JsonSubTypes.Type(value = ErrorResponse.class),
        @JsonSubTypes.Type(value = MultipleErrorResponse.class)
})
@Data
@NoArgsConstructor
public abstract class Response implements Serializable {
    // Lets callers match a response to its request; Lombok's generated equals and hashCode include
    // it.
    UUID requestId;

    // For subclasses that know their request id; Jackson uses the no-args constructor instead.
    protected Response(UUID requestId) {
        this.requestId = requestId;
    }
}
