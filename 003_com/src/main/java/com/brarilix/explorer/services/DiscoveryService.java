package com.brarilix.explorer.services;

import com.brarilix.southbound.discovery.ResultAgent;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryResultAgent;
import com.brarilix.southbound.discovery.ping.PingResultAgent;

import java.net.InetAddress;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Service for discovering devices
 *
 */
public interface DiscoveryService {

	/**
	 * Discovers endpoints devices connected to network interfaces.
	 *
	 * @return <code>Flux</code> with all devices which were discovered by
	 *         HI-Discovery
	 */
	Flux<ResultAgent> performDiscovery();

	/**
	 * Reloads parameters of the device.
	 * @param macAddress the MAC address of the device
	 * @param address the IPv4 address of the device
	 * @param timeout the timeout in milliseconds
	 * @return <code>Mono</code> with reloaded device
	 */
	Mono<HiDiscoveryResultAgent> reloadHiDevice(final String macAddress, final InetAddress address, final int timeout);

	/**
	 * Checks if any discovery operation is in progress.
	 * @return true if discovery operation is in progress, false otherwise
	 */
	boolean isDiscoveryInProgress();

	/**
	 * Runs ICMP scan on selected IP addresses.
	 * @param selectedIPs List of selected IP addresses.
	 * @param timeout Timeout in milliseconds (can be {@code null}).
	 * @param ttl TTL (can be {@code null}).
	 * @return <code>Flux</code> with results of ICMP scan.
	 */
	Flux<PingResultAgent> performIcmpScan(List<InetAddress> selectedIPs, Long timeout, Integer ttl);

	/**
	 * Sends an ICMP echo packet to the specified target.
	 *
	 * @param inetAddress
	 *            The target to which echo request shall be sent.
	 * @param timeoutMillis
	 *            The timeout in milliseconds, can be {@code null}.
	 * @param ttl
	 *            The TTL, can be {@code null}.
	 * @return result of ping request
	 */
	Mono<PingResultAgent> pingHost(InetAddress inetAddress, Long timeoutMillis, Integer ttl);

}
