/*
 * Performs all reactive device operations, keyed by device UUID, together with pre-login checks on
 * raw addresses. Endpoint checks return a CertificateResult that bundles the certificate info, the
 * response code and the agent type. Setters complete empty on success and report failures through
 * the returned Mono.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.model.CertificateInfo;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.SecureBootStatus;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.uploadcli.CliUploadInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Mono;

public interface DeviceCommunicator {
    /**
     * Port 0 lets the implementation choose the protocol default; the protocol string decides
     * whether TLS is used.
     */
    Mono<CertificateResult> checkEndpoint(String protocol, InetAddress address, int port, AgentConfigurationHttp.Type type);

    Mono<Boolean> isLoginPossible(Device device, String password);

    Mono<Void> rebootDevice(UUID deviceId);
    Mono<SecureBootStatus> getSecureBootStatus(UUID deviceId);
    Mono<Boolean> getAllowUnsignedFirmwareFlag(UUID deviceId);

    Mono<Boolean> isIpReachable(InetAddress inetAddress);

    Mono<Device.Sys> loadSystemGroup(UUID deviceId);

    Mono<List<Device.Ipv6>> loadIpV6AddressList(UUID deviceId);

    Mono<Void> setSystemGroup(UUID deviceId, Device.Sys systemInfo);

    Mono<Void> setSystemName(UUID deviceId, Device.Sys systemInfo);

    Mono<Void> setIpv6(UUID deviceId, Device.Ipv6 ipV6);

    Mono<Void> doFpc(UUID deviceId, String newPassword);

    Mono<Void> setIp(UUID deviceId, Device.Ipv4 ipAddress);

    Mono<Void> setHiDiscoveryMode(UUID deviceId, HiDiscoveryMode mode);

    /**
     * Emits the device's unsaved-changes flag.
     */
    Mono<Boolean> loadConfigStatus(UUID deviceId);

    Mono<Void> saveDeviceConfig(UUID deviceId, Boolean value);

    Mono<Void> uploadCLI(UUID deviceId, CliUploadInfo cliUploadInfo);

    Mono<Void> uploadFirmware(UUID deviceId, FilePart file, boolean allow);

    /**
     * Result of an endpoint check: the certificate presented, the numeric response status and the
     * agent type that was probed.
     */
    @Data
    @AllArgsConstructor
    class CertificateResult {
        private CertificateInfo certificateInfo;
        /**
         * Numeric status value reported by the endpoint check, taken from the DTO status in the
         * implementation.
         */
        private int responseCode;
        /**
         * Stays PLAIN only when the two-argument constructor is used, because the all-args
         * constructor overwrites this initializer.
         */
        private AgentConfigurationHttp.Type type = AgentConfigurationHttp.Type.PLAIN;

        /**
         * Used when the agent type is not known, so type keeps its PLAIN default.
         */
        public CertificateResult(CertificateInfo certificateInfo, int responseCode) {
            this.certificateInfo = certificateInfo;
            this.responseCode = responseCode;
        }
    }
}
