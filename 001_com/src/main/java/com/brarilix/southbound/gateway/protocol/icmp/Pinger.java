/*
 * Contract for ping implementations that report a PingResult or a MAC address asynchronously.
 * validatePingParams gives implementations a shared argument check that throws
 * IllegalArgumentException.
 */
package com.brarilix.southbound.gateway.protocol.icmp;

import java.net.InetAddress;

import reactor.core.publisher.Mono;

public interface Pinger {

    static final String INVALID_TIMEOUT_MSG = "Timeout must be greater then 1000 msec; the value may be rounded to full seconds due to restrictions on the OS";

    static final String INVALID_COUNT_MSG = "Number of retries must be greater or equal to 1";

    Mono<PingResult> ping(InetAddress ip, long timeout);

    Mono<PingResult> ping(InetAddress ip, long timeout, int count);

    Mono<String> findMacAddress(InetAddress ip);

    /**
     * The address is not checked; a timeout of 999 is rejected while 1000 passes, and a count of 0
     * is rejected while 1 passes.
     */
    default void validatePingParams(InetAddress ip, long timeout, int count){
        if (timeout < 1000) {
            throw new IllegalArgumentException(INVALID_TIMEOUT_MSG);
        }
        if (count < 1) {
            throw new IllegalArgumentException(INVALID_COUNT_MSG);
        }
    }

}
