/*
 * Carries the result of one HTTP request back under that request's id. The status, headers and
 * body are either copied out of a Spring ResponseEntity or set one by one.
 */
package com.brarilix.southbound.gateway.protocol.http;

import com.brarilix.southbound.gateway.protocol.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class HttpResponse extends Response {

    private int status;
    private Map<String, List<String>> headers;
    private String body;
    /**
     * Set for a certificate request only.
     */
    private CertificateInfo certificate;

    public HttpResponse(UUID requestId) {
        super(requestId);
    }

    public HttpResponse(UUID requestId, ResponseEntity<String> entity) {
        super(requestId);
        this.status = entity.getStatusCode().value();
        // The headers are copied into a LinkedHashMap, which keeps their order, and later changes
        // here leave the entity's headers alone.
        this.headers = new LinkedHashMap<>(entity.getHeaders());
        this.body = entity.getBody();
    }

    /**
     * Sits next to the Lombok int setter and takes Spring's status type instead, so
     * HttpStatus.UNAUTHORIZED is stored as 401.
     */
    public void setStatus(HttpStatusCode status) {
        this.status = status.value();
    }
}
