/*
 * Serves the "icmp" protocol: each Request is cast to IcmpRequest, pinged through a new Pinger
 * obtained from PingerFactory, and its PingResult is mapped to an IcmpResponse. processFlux runs
 * the pings concurrently, and processMono gathers the same stream into a list.
 */
package com.brarilix.southbound.gateway.protocol.icmp;

import com.brarilix.southbound.gateway.protocol.ProtocolHandler;
import com.brarilix.southbound.gateway.protocol.Request;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.concurrent.Queues;

@Slf4j
@Component
public class IcmpHandler implements ProtocolHandler {

    private final PingerFactory pingerFactory;

    public IcmpHandler(@Autowired PingerFactory pingerFactory){
        this.pingerFactory = pingerFactory;
    }

    @Override
    public String getProtocol() {
        return IcmpRequest.PROTOCOL_ICMP;
    }

    @Override
    public Mono<List<IcmpResponse>> processMono(Collection<Request> requests) {
        return processFlux(requests).collectList();
    }

    @Override
    public Flux<IcmpResponse> processFlux(Collection<Request> requests) {
        // A Request that is not an IcmpRequest makes cast signal a ClassCastException;
        // flatMapDelayError runs up to Queues.SMALL_BUFFER_SIZE pings at once, and a failing ping
        // does not cancel the others, its error arriving after they complete.
        return Flux.fromIterable(requests)
                .cast(IcmpRequest.class)
                .flatMapDelayError(this::executeRequest,
                        Queues.SMALL_BUFFER_SIZE,
                        Queues.XS_BUFFER_SIZE);
    }

    private Mono<IcmpResponse> executeRequest(IcmpRequest icmpRequest){
        // A Pinger is created for each request, so the OS check in PingerFactory runs every time.
        return pingerFactory.createPinger().ping(icmpRequest.getIpAddress(), icmpRequest.getTimeout(), icmpRequest.getCount()).
                map(pingResult -> pingResult2IcmpResponse(icmpRequest.getId(), pingResult));
    }

    static IcmpResponse pingResult2IcmpResponse(UUID requstId, PingResult pingResult) {
        if (pingResult == null) {
            return null;
        }
        boolean alive, arpOnly;
        // Maps status to the two flags: ARP gives alive false and arpOnly true, RESPONSE gives
        // alive true, and every other status gives both false.
        switch (pingResult.getStatus()) {
            case ARP:
                alive = false;
                arpOnly = true;
                break;
            case RESPONSE:
                alive = true;
                arpOnly = false;
                break;
            default:
                alive = false;
                arpOnly = false;
        }

        // The response time is narrowed to int by the cast, dropping any fractional part.
        return new IcmpResponse(requstId, pingResult.getAddress(), (int) pingResult.getResponseTime(), alive, arpOnly, pingResult.getMacAddress());
    }

}
