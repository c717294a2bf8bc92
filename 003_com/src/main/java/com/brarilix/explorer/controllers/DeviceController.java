/*
 * Serves the per-device REST API under /devices: listing and fetching devices, plus per-device
 * actions such as ping, signaling, passwords, IP and HiDiscovery settings, certificate acceptance,
 * saving configuration, CLI and firmware uploads, and reboot. Handlers turn path and body values
 * into a call on the injected inventory service and return its result as a Mono. Most return the
 * service's Mono directly, while a few wrap a synchronous result in Mono.just, which runs the
 * service call while the handler executes rather than on subscription. The class requires
 * MODULE_DISCOVERY, and the two CLI upload endpoints require MODULE_CONFIGURATION instead.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.AccessPasswordDto;
import com.brarilix.explorer.controllers.model.CliCommandsDto;
import com.brarilix.explorer.controllers.model.DeviceDto;
import com.brarilix.explorer.controllers.model.GenericDto;
import com.brarilix.explorer.controllers.model.PasswordDto;
import com.brarilix.explorer.controllers.model.PingParametersDto;
import com.brarilix.explorer.controllers.model.PingResultAgentDto;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.services.DeviceInventoryMgmtService;
import com.brarilix.planner.controllers.model.ConstraintViolation;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@PreAuthorize("hasAuthority('MODULE_DISCOVERY')")
@RestController
@RequestMapping(path="/devices")
public class DeviceController {

    /**
     * Set through the autowired setter below; every handler that calls the service reads it, so it
     * must be injected before any request is served.
     */
    private DeviceInventoryMgmtService deviceInventoryMgmtService;

    @Autowired
    public void setDeviceInventoryMgmtService(DeviceInventoryMgmtService deviceInventoryMgmtService) {
        this.deviceInventoryMgmtService = deviceInventoryMgmtService;
    }

    @Operation(tags="Device", summary="Retrieve all devices")
    @GetMapping(produces="application/json")
    public Mono<List<DeviceDto>> getDevices() {
        // Mono.just evaluates its argument immediately, so the device collection is read and
        // copied into an unmodifiable list during the handler call; an empty inventory yields an
        // empty JSON array.
        return Mono.just(deviceInventoryMgmtService.getAllDevices().stream().toList());
    }

    @Operation(tags="Device", summary="Get a device by its id")
    @GetMapping(path="/{id}", produces="application/json")
    public Mono<DeviceDto> getDevice(@PathVariable("id") UUID id) {
        // The lookup also runs eagerly, and Mono.just throws on null, so a null result from the
        // service surfaces as an error rather than an empty response.
        return Mono.just(deviceInventoryMgmtService.getDevice(id));
    }

    @Operation(tags="Device", summary="Get a device by its id")
    @PostMapping(path="/{id}", produces="application/json")
    public Mono<DeviceDto> reloadDevice(@PathVariable("id") UUID id) {
        // This is a POST on the same path as the GET above; it asks the service to reload the
        // device and returns whatever DeviceDto the service's Mono emits.
        return deviceInventoryMgmtService.reloadDevice(id);
    }

    @Operation(tags="Device", summary="ping a device by its id")
    @PostMapping(path="/{id}/ping", produces="application/json")
    public Mono<PingResultAgentDto> pingDevice(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody @Valid PingParametersDto pingParametersDto) {
        // Only the timeout and count from the validated body are passed on; the service does the
        // actual ping and builds the result.
        return deviceInventoryMgmtService.pingDevice(id, pingParametersDto.getTimeout(),
                pingParametersDto.getCount());
    }

    @Operation(tags="Device", summary="Update a device signaling state")
    @PutMapping(path="/{id}/signal", produces="application/json")
    public Mono<DeviceDto> signal(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody @Valid GenericDto<Boolean> newSignalValue) {
        // GenericDto carries the new Boolean signaling state; it is unwrapped here and passed to
        // the service together with the id.
        return deviceInventoryMgmtService.signal(id, newSignalValue.getValue());
    }

    @Operation(tags="Device", summary="Update a device access password",
            description="Enter access password necessary to access the device")
    @PutMapping(path="/{id}/access-password", produces="application/json")
    public Mono<DeviceDto> enterAccessPassword(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody @Valid AccessPasswordDto accessPassword) {
        // Only the password string from the validated body reaches the service.
        return deviceInventoryMgmtService.setAccessPassword(id,
                accessPassword.getPassword());
    }

    @Operation(tags="Device", summary="Update a device property")
    @PatchMapping(path="/{id}/configure/basics", produces="application/json")
    public Mono<DeviceDto> configure(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody @Valid DeviceDto device) {
        try {
            // Copies the path id into the body DTO, so the update is keyed by the URL and not by
            // any id sent in the body.
            device.setId(id.toString());
            return deviceInventoryMgmtService.updateDevice(device);
        } catch (IllegalArgumentException e) {
            // The try only covers exceptions thrown synchronously by setId or updateDevice; an
            // IllegalArgumentException there becomes a ConstraintViolation error signal, while
            // errors the returned Mono emits later pass through untouched.
            return Mono.error(
                    new ConstraintViolation(device.getId(), "device.illegal.id", "invalid device id"));
        }
    }

    @Operation(tags="Device", summary="Change initial password of a device")
    @PostMapping(path="/{id}/configure/initial-password", produces="application/json")
    public Mono<DeviceDto> initialPasswordChange(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody @Valid PasswordDto newPassword) {
        // Passes only the new password string; the service performs the initial password change
        // for the device.
        return deviceInventoryMgmtService.doFpc(id, newPassword.getPassword());
    }

    @Operation(tags="Device", summary="Update a device ip address")
    @PutMapping(path="/{id}/configure/ip", produces="application/json")
    public Mono<DeviceDto> setIp(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody @Valid DeviceDto.Ipv4Dto ip) {
        // The validated DeviceDto.Ipv4Dto is passed whole to the service, which sets the device's
        // initial address.
        return deviceInventoryMgmtService.setInitialIp(id, ip);
    }

    @Operation(tags="Device", summary="Accept to use the devices IPv6 link local address")
    @PutMapping(path="/{id}/ipv6ll", produces="application/json")
    public Mono<DeviceDto> useIpv6LinkLocal(@PathVariable("id") UUID id) {
        // There is no request body; the path id alone selects the device for the service call.
        return deviceInventoryMgmtService.useIpv6LinkLocal(id);
    }

    @Operation(tags="Device", summary="Update a device HiDiscovery mode")
    @PutMapping(path="/{id}/configure/hidiscovery-mode", produces="application/json")
    public Mono<DeviceDto> setHiDiscoveryMode(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody @Valid GenericDto<HiDiscoveryMode> mode) {
        // Here GenericDto carries a HiDiscoveryMode value, which is passed to the service with the
        // id.
        return deviceInventoryMgmtService.setHiDiscoveryMode(id, mode.getValue());
    }

    @Operation(tags="Device", summary="Create properties for a single device")
    @PostMapping(path="/{id}/properties", produces="application/json")
    public Mono<DeviceDto> createDeviceProperties(@PathVariable("id") UUID id,
            @org.springframework.web.bind.annotation.RequestBody Map<String, Object> properties) {
        return Mono.just(new DeviceDto());
    }

    @Operation(tags="Device", summary="Accept certificate fingerprint")
    @PutMapping(path="/{id}/certificate", produces="application/json")
    public Mono<DeviceDto> acceptCertificate(@PathVariable("id") UUID id) {
        // Runs eagerly like getDevice, because the service returns the DTO synchronously.
        return Mono.just(deviceInventoryMgmtService.acceptCertificate(id));
    }

    @Operation(tags="Device", summary="Clear device list")
    @GetMapping(path="/clear-device-list", produces="application/json")
    public Mono<Void> clearDeviceList() {
        // The list is cleared synchronously before the empty Mono is returned, so it takes effect
        // even if nobody subscribes to the response.
        this.deviceInventoryMgmtService.clearDeviceList();
        return Mono.empty();
    }

    @Operation(tags="Device", summary="Retrieves save config status for a device")
    @GetMapping(path="/{id}/save-config-status", produces="application/json")
    public Mono<DeviceDto> getSaveConfigDeviceState(@PathVariable("id") UUID id) {
        // Only reads the status; the save itself is started by the PUT endpoint below.
        return deviceInventoryMgmtService.getSaveConfigStatus(id);
    }

    @Operation(tags="Device", summary="Saves device configuration")
    @PutMapping(path="/{id}/save-config", produces="application/json")
    public Mono<DeviceDto> saveDeviceConfig(@PathVariable("id") UUID id) {
        return deviceInventoryMgmtService.saveDeviceConfig(id);
    }

    /**
     * This method-level rule takes precedence over the class-level MODULE_DISCOVERY check, so only
     * the configuration authority is tested for this endpoint.
     */
    @PreAuthorize("hasAuthority('MODULE_CONFIGURATION')")
    @Operation(tags="Device", summary="Upload cli file")
    @PostMapping(path="/{id}/upload-cli-file", consumes=MediaType.MULTIPART_FORM_DATA_VALUE, produces="application/json")
    public Mono<DeviceDto> uploadCliFile(@PathVariable("id") UUID id, @RequestPart("file") FilePart file) {
        // The multipart part named file is handed over without being read here; consuming its
        // content is left to the service.
        return deviceInventoryMgmtService.upload(id, file);
    }

    @PreAuthorize("hasAuthority('MODULE_CONFIGURATION')")
    @Operation(tags="Device", summary="Upload cli commands")
    @PostMapping(path="/{id}/upload-cli-commands", produces="application/json")
    public Mono<DeviceDto> uploadCliCommands(@PathVariable("id") UUID id,
            @RequestBody @Valid CliCommandsDto cliCommandsDto) {
        // Calls the same service method name as the file upload, but this overload takes the
        // commands as a validated JSON body.
        return deviceInventoryMgmtService.upload(id, cliCommandsDto);
    }

    @Operation(tags="Device", summary="Upload firmware")
    @PostMapping(path="/{id}/upload-firmware", consumes=MediaType.MULTIPART_FORM_DATA_VALUE,
            produces="application/json")
    public Mono<DeviceDto> uploadFirmware(@PathVariable("id") UUID id, @RequestPart("file") FilePart file,
            @RequestParam(defaultValue="true") boolean reboot,
            @RequestParam(defaultValue="false") boolean allowUnsignedFirmware) {
        // Without query parameters the firmware is uploaded with reboot=true and
        // allowUnsignedFirmware=false, and ?reboot=false&allowUnsignedFirmware=true flips both.
        // This endpoint has no method-level rule, so the class-level MODULE_DISCOVERY check
        // applies.
        return deviceInventoryMgmtService.uploadFirmware(id, file, reboot, allowUnsignedFirmware);
    }

    @Operation(tags="Device", summary="Reboot device")
    @GetMapping(path="/{id}/reboot", produces="application/json")
    public Mono<DeviceDto> rebootDevice(@PathVariable("id") UUID id) {
        // The reboot is triggered by a GET on this path, and the response is the DeviceDto the
        // service's Mono emits.
        return deviceInventoryMgmtService.rebootDevice(id);
    }
}
