/*
 * Sends HTTP requests to the planner REST API through a WebClient built once at startup. The
 * client uses this server's configured address and port and adds the configured API key header to
 * every request. One call posts device ids and decodes a map of configurations keyed by device id.
 * The other posts a topology import and discards the response body. Both turn error status codes
 * into error signals.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.data.topology.v0.TopologyImport;
import com.brarilix.planner.controllers.model.project.ConfigurationDto;
import com.brarilix.suite.ApplicationProperties;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Component
public class WebClientToPlanner {

    private WebClient plannerClient;

    private static final String PROTOCOL = "http";
    private static final String HEADER_API_KEY = "X-API-Key";

    @Value("${server.address}")
    private String address;

    @Value("${server.port}")
    private Integer port;

    private ApplicationProperties props;

    @Autowired
    public void setProps(ApplicationProperties props) {
        this.props = props;
    }


    @PostConstruct
    void init() {
        plannerClient = WebClient.builder()
                .baseUrl(String.format("%s://%s:%s", PROTOCOL, address, port))
                .defaultHeader(HEADER_API_KEY, props.getApiKey())
                .build();
    }

    Mono<Map<UUID, ConfigurationDto>> getConfigInfo(List<UUID> deviceIdList) {
            // The id list is sent as the JSON request body. The result completes empty if the
            // planner returns a success status with no body.
            return plannerClient.post()
                    .uri("/api/v1/project/config/commands/cli")
                    .body(Mono.just(deviceIdList), List.class)
                    .exchangeToMono(this::handleGetConfigInfoResponse);
    }

    Mono<Map<UUID, ConfigurationDto>> handleGetConfigInfoResponse(ClientResponse response) {
        // An error status turns the response into an error signal. An error response with an
        // empty body signals an error as well.
        if (response.statusCode().isError()) {
            // createException builds a WebClientResponseException that carries the status and
            // body, and flatMap(Mono::error) re-emits it as the error of this Mono.
            return response.createException().flatMap(Mono::error);
        }
        return response.bodyToMono(new ParameterizedTypeReference<Map<UUID, ConfigurationDto>>() {});
    }

    Mono<Void> pushTopologyToPlanner(TopologyImport topologyImport){
        return plannerClient.post()
                .uri("/api/v1/physical/import")
                .body(Mono.just(topologyImport), TopologyImport.class)
                .exchangeToMono(this::handlePushTopologyResponse);
    }

    Mono<Void> handlePushTopologyResponse(ClientResponse response) {
        if (response.statusCode().isError()) {
            return response.createException().flatMap(Mono::error);
        }
        // The success body is never read; exchangeToMono releases it once the returned Mono
        // completes.
        return Mono.empty();
    }


}
