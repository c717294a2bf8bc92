/*
 * Bridges explorer model objects to southbound function blocks. Each method builds the block's DTO
 * from the model, calls getData or setData, and maps the reply back into explorer types. Every
 * function-block call unwraps FunctionBlockException through getSuppressedIfExists, so callers see
 * the underlying cause. Most reads and the uploads subscribe on one static executor-backed
 * scheduler. Endpoint checks build a one-off HTTP agent configuration, and reachability runs a
 * single-address ping discovery.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.model.CertificateInfo;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.SecureBootStatus;
import com.brarilix.explorer.util.IpV6AddressStringUtils;
import com.brarilix.explorer.util.ScalingExecutor;
import com.brarilix.southbound.discovery.DiscoveryBlock;
import com.brarilix.southbound.discovery.ping.PingResultAgent;
import com.brarilix.southbound.discovery.ping.PingScanDefinition;
import com.brarilix.southbound.functionblocks.FunctionBlockException;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareDto;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareFunctionBlock;
import com.brarilix.southbound.functionblocks.certificate.CertificateFunctionBlock;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusFunctionBlock;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryModeDto;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryModeFunctionBlock;
import com.brarilix.southbound.functionblocks.ipv4.Ipv4Dto;
import com.brarilix.southbound.functionblocks.ipv4.Ipv4FunctionBlock;
import com.brarilix.southbound.functionblocks.ipv6.Ipv6Dto;
import com.brarilix.southbound.functionblocks.ipv6.Ipv6FunctionBlock;
import com.brarilix.southbound.functionblocks.ipv6.Ipv6ListDto;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.reboot.RebootDto;
import com.brarilix.southbound.functionblocks.reboot.RebootFunctionBlock;
import com.brarilix.southbound.functionblocks.saveconfig.SaveConfigDto;
import com.brarilix.southbound.functionblocks.saveconfig.SaveConfigFunctionBlock;
import com.brarilix.southbound.functionblocks.secureboot.SecureBootFunctionBlock;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupDto;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupFunctionBlock;
import com.brarilix.southbound.functionblocks.systemname.SystemNameDto;
import com.brarilix.southbound.functionblocks.systemname.SystemNameFunctionBlock;
import com.brarilix.southbound.functionblocks.uploadcli.CLIDto;
import com.brarilix.southbound.functionblocks.uploadcli.CliUploadInfo;
import com.brarilix.southbound.functionblocks.uploadcli.UploadCLIFunctionBlock;
import com.brarilix.southbound.functionblocks.uploadfirmware.FirmwareDto;
import com.brarilix.southbound.functionblocks.uploadfirmware.UploadFirmwareFunctionBlock;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Service
public class DeviceCommunicatorImpl implements DeviceCommunicator {
    /**
     * Request timeout that checkEndpoint uses for any target other than an IPv6 link-local
     * address.
     */
    public static final long TIMEOUT = 40000;
    /**
     * Shorter timeout that checkEndpoint chooses when the target is an IPv6 link-local address.
     */
    public static final long TIMEOUT_GET_CERTIFICATE_IPV6_LINK_LOCAL = 2000;
    public static final int RETRIES_GET_CERTIFICATE_IPV6_LINK_LOCAL = 10;
    public static final int RETRIES_GET_CERTIFICATE_IPV4 = 1;
    /**
     * Timeout and retry count handed to the ping scan in isIpReachable.
     */
    public static final long TIMEOUT_IP_REACHABILITY = 1000;
    public static final int RETRIES_IP_REACHABILITY = 2;

    @Autowired
    private SystemGroupFunctionBlock sysGroupFcBlock;

    @Autowired
    private HiDiscoveryModeFunctionBlock performHiDiscoveryModeChange;

    @Autowired
    private Ipv4FunctionBlock ipv4FunctionBlock;

    @Autowired
    private UploadCLIFunctionBlock uploadCLIFunctionBlock;

    @Autowired
    private UploadFirmwareFunctionBlock uploadFirmwareFunctionBlock;

    @Autowired
    private FirmwareStatusFunctionBlock firmwareStatusFunctionBlock;

    @Autowired
    private Ipv6FunctionBlock ipV6FunctionBlock;

    /**
     * Serves both isLoginPossible and the fpc password change in doFpc.
     */
    @Autowired
    private DeviceLoginChecker deviceLoginChecker;

    @Autowired
    private SystemNameFunctionBlock systemNameFunctionBlock;
    @Autowired
    private CertificateFunctionBlock certificateFunctionBlock;
    @Autowired
    private SaveConfigFunctionBlock saveConfigFunctionBlock;
    @Autowired
    private DiscoveryBlock discoveryBlock;
    @Autowired
    private RebootFunctionBlock rebootFunctionBlock;

    @Autowired
    private SecureBootFunctionBlock secureBootFunctionBlock;

    @Autowired
    private AllowUnsignedFirmwareFunctionBlock allowUnsignedFirmwareFunctionBlock;

    /**
     * Being static, this scheduler is shared by every instance. Despite its certificate-executor
     * name, it is the scheduler for every subscribeOn in this class, so the subscription work of
     * those calls runs on its threads instead of the subscriber's thread.
     */
    private static Scheduler scheduler = Schedulers.fromExecutorService(new ScalingExecutor(2, 50, 30, TimeUnit.SECONDS), "certificate-executor");

    @Override
    public Mono<CertificateResult> checkEndpoint(String protocol, InetAddress address, int port, AgentConfigurationHttp.Type type) {
        // Port 0 selects the protocol default: ("https", addr, 0) targets 443, while ("http",
        // addr, 0) or a null protocol targets 80, and any nonzero port is kept as given. TLS is
        // enabled only when the protocol equals "https" exactly, case included. Link-local IPv6
        // gets the short timeout and every other address gets TIMEOUT. Each call gets a fresh
        // random UUID.
        AgentConfigurationHttp agentConfigurationHttp = new AgentConfigurationHttp(UUID.randomUUID(), type, "https".equals(protocol), address, port != 0 ? port : "https".equals(protocol) ? 443 : 80,
                address instanceof Inet6Address ip6 && ip6.isLinkLocalAddress() ? TIMEOUT_GET_CERTIFICATE_IPV6_LINK_LOCAL : TIMEOUT);
        // The validity enum is converted by name, so CertificateInfoType must have a constant with
        // every validity name. Otherwise valueOf throws IllegalArgumentException inside map and
        // the Mono fails. The requested type is echoed back in the result.
        return certificateFunctionBlock.getData(agentConfigurationHttp)
                .subscribeOn(scheduler)
                .map(certificateDto -> new CertificateResult(
                        new CertificateInfo(certificateDto.getFingerprint().getFingerprint(), CertificateInfo.CertificateInfoType.valueOf(certificateDto.getFingerprint().getValidity().name())),
                        certificateDto.getStatus().value(), type))
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Boolean> isLoginPossible(Device device, String password) {
        // Only moves subscription to the shared scheduler; errors from the checker pass through
        // without FunctionBlockException unwrapping.
        return deviceLoginChecker.isLoginPossible(device, password).subscribeOn(scheduler);
    }

    @Override
    public Mono<Device.Sys> loadSystemGroup(UUID deviceId) {
        // Copies name, location, contact and uptime, in that constructor order, into Device.Sys.
        return sysGroupFcBlock.getData(deviceId)
                .subscribeOn(scheduler)
                .map(systemGroupDto -> new Device.Sys(systemGroupDto.getSystemName(), systemGroupDto.getSystemLocation(), systemGroupDto.getSystemContact(), systemGroupDto.getSystemUpTime()))
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> setSystemGroup(UUID deviceId, Device.Sys systemInfo) {
        // Only name, location and contact are sent; the uptime in systemInfo is ignored. With no
        // subscribeOn, this call runs on whichever thread subscribes.
        var dto = new SystemGroupDto();
        dto.setSystemName(systemInfo.getName());
        dto.setSystemLocation(systemInfo.getLocation());
        dto.setSystemContact(systemInfo.getContact());
        return sysGroupFcBlock.setData(deviceId, dto)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<List<Device.Ipv6>> loadIpV6AddressList(UUID deviceId) {
        return ipV6FunctionBlock.getData(deviceId)
                .subscribeOn(scheduler)
                .map(ipV6AddressTableDto -> ipV6AddressTableDto.getAddresses().stream().map(ipRow -> {
                    Device.Ipv6 row = new Device.Ipv6();
                    row.setAddress(IpV6AddressStringUtils.compressIpV6AddressFromFullForm(ipRow.getIpAddress().getHostAddress()));
                    row.setPrefix(ipRow.getPrefixLength());
                    // Link-local is decided by the reported origin, not by the address prefix, so
                    // an fe80:: address with another origin is flagged false.
                    row.setLinkLocal(Ipv6Dto.Origin.LINK_LAYER == ipRow.getOrigin());
                    return row;
                }).toList())
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> setIpv6(UUID deviceId, Device.Ipv6 ipV6Info) {
        // Sends a one-row table holding only the given address and prefix. Parsing happens eagerly
        // when setIpv6 is called, not on subscription.
        Ipv6ListDto ipV6AddressTableDto = new Ipv6ListDto();
        try {
            Ipv6Dto row = new Ipv6Dto();
            // getByName parses a literal without a lookup but can also resolve a hostname. The
            // cast assumes the result is IPv6, and a ClassCastException from it is not caught
            // here.
            row.setIpAddress((Inet6Address) InetAddress.getByName(ipV6Info.getAddress()));
            row.setPrefixLength(ipV6Info.getPrefix());
            ipV6AddressTableDto.setAddresses(Collections.singletonList(row));
        } catch(UnknownHostException e) {
            // Unparsable text becomes an already-failed Mono wrapping the cause, which bypasses
            // the FunctionBlockException unwrapping.
            return Mono.error(new RuntimeException("Invalid IPv6 address provided", e));
        }
        return ipV6FunctionBlock.setData(deviceId, ipV6AddressTableDto)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> setSystemName(UUID deviceId, Device.Sys systemInfo) {
        var sysNameDto = new SystemNameDto();
        // Only the name is taken from systemInfo; location and contact are not sent by this call.
        sysNameDto.setSysName(systemInfo.getName());

        return systemNameFunctionBlock.setData(deviceId, sysNameDto)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> doFpc(UUID deviceId, final String newPassword) {
        // Password change is delegated to DeviceLoginChecker without a scheduler switch, but its
        // FunctionBlockException is still unwrapped.
        return deviceLoginChecker.doFpc(deviceId, newPassword)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> setIp(UUID deviceId, Device.Ipv4 ipAddress) {
        // The address and the gateway are both resolved eagerly. If either fails, all three values
        // are logged and the original UnknownHostException is returned inside an error Mono.
        Ipv4Dto paramDto;
        try {
            paramDto = new Ipv4Dto(
                    InetAddress.getByName(ipAddress.getAddress()),
                    ipAddress.getPrefix(),
                    InetAddress.getByName(ipAddress.getGateway()));
        } catch (UnknownHostException e) {
            log.error("Ipv4 parameters not known for ip {} , gateway {} , prefix {}", ipAddress.getAddress(), ipAddress.getGateway(), ipAddress.getPrefix());
            return Mono.error(e);
        }
        return ipv4FunctionBlock.setData(deviceId, paramDto)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> setHiDiscoveryMode(UUID deviceId, HiDiscoveryMode hiDiscoveryMode) {

        // The switch expression has no default branch, so adding an explorer constant breaks
        // compilation until it is mapped here. A null mode throws NullPointerException before any
        // Mono is built.
        com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode mode = switch (hiDiscoveryMode) {
            case DISABLED -> com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode.DISABLED;
            case READONLY -> com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode.READ_ONLY;
            case READWRITE -> com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode.READ_WRITE;
        };
        HiDiscoveryModeDto hiDiscoveryModeDto = new HiDiscoveryModeDto(mode);
        return performHiDiscoveryModeChange
                .setData(deviceId, hiDiscoveryModeDto)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Boolean> loadConfigStatus(UUID deviceId) {
        // The configuration status is the DTO's unsaved-changes flag, read on the shared
        // scheduler.
        return saveConfigFunctionBlock.getData(deviceId)
                .subscribeOn(scheduler)
                .map(SaveConfigDto::getUnsavedChanges)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> saveDeviceConfig(UUID deviceId, Boolean value) {
        // The caller's flag is written into unsavedChanges and sent as-is; how the device treats
        // true versus false is left to the function block.
        SaveConfigDto saveConfigDto = new SaveConfigDto();
        saveConfigDto.setUnsavedChanges(value);
        return saveConfigFunctionBlock.setData(deviceId, saveConfigDto)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> uploadCLI(UUID deviceId, CliUploadInfo cliUploadInfo) {
        // The upload info is handed over wrapped in a CLIDto.
        return uploadCLIFunctionBlock.setData(deviceId, new CLIDto(cliUploadInfo))
                .subscribeOn(scheduler)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> uploadFirmware(UUID deviceId, FilePart file, boolean allowUnsignedFirmware) {
        // The allow flag travels inside FirmwareDto together with the file part, so the function
        // block decides per upload.
        return uploadFirmwareFunctionBlock.setData(deviceId, new FirmwareDto(file, allowUnsignedFirmware))
                .subscribeOn(scheduler)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Void> rebootDevice(UUID deviceId) {
        // Sends a RebootDto built with no arguments and no fields set.
        return rebootFunctionBlock.setData(deviceId, new RebootDto()).subscribeOn(scheduler)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<SecureBootStatus> getSecureBootStatus(UUID deviceId) {
        // Maps the southbound status one-to-one onto the explorer enum. With no default branch, a
        // new southbound constant fails compilation until it is mapped.
        return secureBootFunctionBlock.getData(deviceId).subscribeOn(scheduler)
                .map(sBootDto -> switch (sBootDto.getSecureBootStatus()) {
                    case NOT_SUPPORTED -> SecureBootStatus.NOT_SUPPORTED;
                    case DISABLED -> SecureBootStatus.DISABLED;
                    case ENABLED -> SecureBootStatus.ENABLED;
                    case UNKNOWN -> SecureBootStatus.UNKNOWN;
                })
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Boolean> getAllowUnsignedFirmwareFlag(UUID deviceId) {
        // subscribeOn applies to the whole chain regardless of where it sits, so the fetch still
        // runs on the shared scheduler even though map comes first.
        return allowUnsignedFirmwareFunctionBlock.getData(deviceId)
                .map(AllowUnsignedFirmwareDto::isAllowUnsignedFirmware)
                .subscribeOn(scheduler)
                .onErrorMap(FunctionBlockException.class, FunctionBlockException::getSuppressedIfExists);
    }

    @Override
    public Mono<Boolean> isIpReachable(InetAddress inetAddress) {
        // Pings just this one address, using the reachability timeout and retry count.
        PingScanDefinition pingScanDefinition = new PingScanDefinition(Collections.singletonList(inetAddress), TIMEOUT_IP_REACHABILITY, RETRIES_IP_REACHABILITY);
        // Only the first result is used. A result that is not a PingResultAgent fails the cast and
        // is swallowed like any other error. If discovery emits nothing or fails, the Mono
        // completes empty instead of emitting false, so callers must handle the empty case
        // themselves.
        return discoveryBlock.performDiscovery(pingScanDefinition)
                .cast(PingResultAgent.class)
                .next()
                .onErrorComplete() // any error, e.g. a timeout, ends the result empty instead of failing
                .map(PingResultAgent::isAlive);
    }
}
