/*
 * Runs gateway HTTP requests through reactive WebClient instances and maps transport failures to
 * ProtocolGatewayException error keys. Normal requests pin the caller's certificate fingerprint in
 * the shared trust manager under the request id, check the fingerprint and validity headers on the
 * native request before sending, and unpin in doFinally. Certificate requests use the second
 * client only to capture a fingerprint, a validity verdict and the response status. Requests in a
 * batch run concurrently, and errors are delayed until all of them finish.
 */
package com.brarilix.southbound.gateway.protocol.http;

import com.brarilix.southbound.gateway.protocol.ProtocolHandler;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.error.ErrorKey;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;

import io.netty.handler.codec.http.HttpHeaders;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.channel.AbortedException;
import reactor.netty.http.client.HttpClientRequest;
import reactor.netty.http.client.PrematureCloseException;
import reactor.util.concurrent.Queues;
import reactor.util.retry.Retry;

@Slf4j
@Component("httpProtocolHandler")
public class HttpHandler implements ProtocolHandler {

    /**
     * Header names read from the native request headers and stripped before sending; they carry a
     * fingerprint and a CertificateInfo.Type name.
     */
    public static final String X_FINGERPRINT = "X-fingerprint";
    public static final String X_CERTIFICATE_VALIDITY = "X-certificate-validity";

    private final WebClient webClient;

    /**
     * Used only by executeCertificateRequest.
     */
    private final WebClient insecureWebClient;

    private final GatewayTrustManager trustManager;

    public HttpHandler(@Autowired GatewayTrustManager trustManager,
                       @Autowired WebClient webClient,
                       @Autowired @Qualifier("insecureWebClient") WebClient insecureWebClient) {
        this.trustManager = trustManager;
        this.webClient = webClient;
        this.insecureWebClient = insecureWebClient;
    }

    @Override
    public String getProtocol() {
        return "http";
    }

    @Override
    public Mono<List<HttpResponse>> processMono(Collection<Request> requests) {
        // A single failed request makes the whole Mono fail, but only after every request has
        // finished, because errors are delayed.
        return processFlux(requests).collectList();
    }

    @Override
    public Flux<HttpResponse> processFlux(Collection<Request> requests) {
        // Each Request must be an HttpRequest or the cast fails the stream; flatMapDelayError runs
        // up to SMALL_BUFFER_SIZE requests at once and keeps the others running when one fails.
        return Flux.fromIterable(requests)
            .cast(HttpRequest.class)
            .flatMapDelayError(this::executeRequest, Queues.SMALL_BUFFER_SIZE, Queues.XS_BUFFER_SIZE);
    }

    private Mono<HttpResponse> executeRequest(HttpRequest request) {
        Mono<HttpResponse> mono;
        if (request.isCertificateRequest()) {
            // Retry.max(1) allows one resubscription, so a certificate request whose connect fails
            // with a message containing "time" is tried twice; any other error skips the retry and
            // propagates unchanged.
            mono = executeCertificateRequest(request)
                .retryWhen(Retry.max(1)
                    .filter(e -> e instanceof WebClientRequestException
                        && e.getCause() instanceof ConnectException
                        && e.getCause().getMessage()
                        .toLowerCase()
                        .contains("time")))
                // if the certificate retrial is exhausted, it is a tcp timeout
                .onErrorMap(Exceptions::isRetryExhausted,
                    e -> new ProtocolGatewayException(e.getCause(), ErrorKey.TIMEOUT));
        } else {
            mono = executeNormalRequest(request);
        }
        // Errors already turned into ProtocolGatewayException pass these three mappings untouched,
        // since none of them matches that type.
        return mono
            .onErrorMap(WebClientRequestException.class, this::handleWebClientRequestException)
            .onErrorMap(TimeoutException.class, e -> new ProtocolGatewayException(e, ErrorKey.TIMEOUT))
            // generic response errors are mapped to EXCEPTION
            .onErrorMap(WebClientResponseException.class, e -> new ProtocolGatewayException(e, ErrorKey.EXCEPTION));
    }

    private Exception handleWebClientRequestException(WebClientRequestException e) {
        // Causes are tested in order and the first match picks the key; an unmatched cause returns
        // the original exception unchanged.
        if (e.getCause() instanceof SSLHandshakeException hEx) {
            return new ProtocolGatewayException(hEx, ErrorKey.SECURITY);
        } else if (e.getCause() instanceof PrematureCloseException pmcEx) {
            return new ProtocolGatewayException(pmcEx, ErrorKey.DEVICE_ERROR);
        } else if (e.getCause() instanceof ConnectException cEx) {
            // The split rests on the message text, e.g. "connection timed out" maps to TIMEOUT
            // while "Connection refused" maps to REFUSED.
            if (cEx.getMessage()
                .toLowerCase()
                .contains("time")) {
                // tcp timeout
                return new ProtocolGatewayException(cEx, ErrorKey.TIMEOUT);
            } else {
                // connection refused
                return new ProtocolGatewayException(cEx, ErrorKey.REFUSED);
            }
        } else if (e.getCause() instanceof NoRouteToHostException nrEx) {
            return new ProtocolGatewayException(nrEx, ErrorKey.NO_ROUTE);
        } else if (e.getCause() instanceof AbortedException aEx) {
            return new ProtocolGatewayException(aEx, ErrorKey.ABORTED);
        } else {
            return e;
        }
    }

    private Mono<HttpResponse> executeNormalRequest(HttpRequest request) {
        // Pinning happens when the Mono is built, before subscription, so the fingerprint is
        // present for every attempt, retries included; doFinally removes it once the whole
        // pipeline succeeds, fails or is cancelled.
        if (request.getFingerprint() != null) {
            trustManager.addFingerprint(request.getHost(), request.getId(), request.getFingerprint());
        }

        // Every status code is treated as a response because onStatus returns empty, so 4xx and
        // 5xx bodies reach HttpResponse; timeout sits before retry, so each attempt gets its own
        // limit, e.g. getRetries() of 2 gives up to three attempts of getTimeout() milliseconds
        // each.
        return webClient
            .method(HttpMethod.valueOf(request.getMethod()))
            .uri(uriBuilder -> uriBuilder.scheme(request.getScheme())
                .host(request.wrapHost())
                .port(request.getPort())
                .path(request.getPath())
                .queryParams(new LinkedMultiValueMap<>(request.getQueryParams()))
                .build())
            .header("origin", "*")
            .headers(headers -> {
                // Request headers are applied after basic auth and set replaces values, so a
                // supplied Authorization header overrides it.
                if (request.isBasicAuth()) headers.setBasicAuth(request.getUsername(), request.getPassword());
                if (request.getHeaders() != null) request.getHeaders().forEach(headers::set);
            })
            .contentType(request.getMediaType() == null ? MediaType.TEXT_PLAIN : MediaType.valueOf(request.getMediaType()))
            .httpRequest(r -> {
                // fingerprint and validity headers are read and removed before the request is sent
                HttpClientRequest nativeRequest = (HttpClientRequest) r.getNativeRequest();
                // The native response timeout covers the exchange, while the Mono timeout further
                // down bounds each attempt as a whole.
                nativeRequest.responseTimeout(Duration.ofMillis(request.getTimeout()));

                HttpHeaders headers = nativeRequest.requestHeaders();

                String actualFingerprint = headers.get(X_FINGERPRINT);
                String actualValidity = headers.get(X_CERTIFICATE_VALIDITY);

                headers.remove(X_FINGERPRINT);
                headers.remove(X_CERTIFICATE_VALIDITY);

                // Because && binds tighter than ||, a secure request is aborted when the validity
                // header is HTTP or when its pinned fingerprint differs from the header value;
                // insecure requests are never aborted here.
                if ("HTTP".equals(actualValidity) && request.getSecure()
                    || request.getSecure() && !request.getFingerprint()
                    .equals(actualFingerprint)) {
                    throw new AbortedException("fingerprint mismatch");
                }
            })
            .bodyValue(request.getBody() == null ? "" : request.getBody())
            .retrieve()
            .onStatus(status -> true, response -> Mono.empty())
            .toEntity(String.class)
            .timeout(Duration.ofMillis(request.getTimeout()))
            .retry(request.getRetries())
            .map(r -> new HttpResponse(request.getId(), r))
            .doFinally(s -> trustManager.removeFingerprint(request.getId()));
    }

    private Mono<HttpResponse> executeCertificateRequest(HttpRequest request) {
        // The HttpResponse is created once and shared by the header callback, which sets the
        // certificate, and the final map, which sets the status; a retry from executeRequest
        // reuses the same object.
        return Mono.just(new HttpResponse(request.getId()))
            .flatMap(response -> insecureWebClient
                .method(HttpMethod.valueOf(request.getMethod()))
                .uri(uriBuilder -> uriBuilder.scheme(request.getScheme())
                    .host(request.wrapHost())
                    .port(request.getPort())
                    .path(request.getPath())
                    .queryParams(new LinkedMultiValueMap<>(request.getQueryParams()))
                    .build())
                .httpRequest(clientHttpRequest -> {
                    // The validity header must hold a CertificateInfo.Type name, since valueOf
                    // accepts nothing else.
                    HttpClientRequest nativeRequest = (HttpClientRequest) clientHttpRequest.getNativeRequest();
                    HttpHeaders headers = nativeRequest.requestHeaders();
                    String fingerprint = headers.get(X_FINGERPRINT);
                    String validity = headers.get(X_CERTIFICATE_VALIDITY);
                    headers.remove(X_FINGERPRINT);
                    headers.remove(X_CERTIFICATE_VALIDITY);
                    response.setCertificate(new CertificateInfo(fingerprint, CertificateInfo.Type.valueOf(validity)));
                })
                .contentLength(0)
                .retrieve()
                .onStatus(s -> true, resp -> Mono.empty())
                .toBodilessEntity()
                .map(entity -> {
                    // Only the status is kept; the request is sent with zero length and the
                    // response body is discarded.
                    response.setStatus(entity.getStatusCode());
                    return response;
                }))
            .timeout(Duration.ofMillis(request.getTimeout()));
    }
}
