package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.CliCommandsDto;
import com.brarilix.explorer.controllers.model.DeviceDto;
import com.brarilix.explorer.controllers.model.PingResultAgentDto;
import com.brarilix.explorer.controllers.model.TrustDevicesDto;
import com.brarilix.explorer.model.HiDiscoveryMode;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.UUID;

import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Provides access to device inventory. Analogical to
 * {@link DeviceInventoryService}, but exposes data used for communication
 * between WS and UI.
 *
 */
public interface DeviceInventoryMgmtService {

	/**
	 * Uploads CLI command file to a device referenced by the given {@code deviceId}
	 * and reports it status with a {@link DeviceDto}.
	 *
	 * @param deviceId The identification number of device to upload CLI commands to
	 * @param fileParts {@link FilePart} containing the command file to upload to
	 *                  device
	 * @return <code>Mono</code> with a device containing new CLI upload status
	 */
	Mono<DeviceDto> upload(UUID deviceId, FilePart fileParts);

	/**
	 * Uploads CLI command file to a device referenced by the given {@code deviceId}
	 * and reports it status with a {@link DeviceDto}.
	 *
	 * @param deviceId The identification number of device to upload CLI commands to
	 * @param cliCommands {@link CliCommandsDto} containing the command file to upload to device
	 * @return <code>Mono</code> with a device containing new CLI upload status
	 */
	Mono<DeviceDto> upload(UUID deviceId, CliCommandsDto cliCommands);


	/**
	 * Uploads firmware to the device and yields the device afterwards. Both flags are passed on as
	 * given. The inventory counterpart takes the same arguments but yields no value, so the device
	 * returned here does not come from that result.
	 */
	Mono<DeviceDto> uploadFirmware(UUID deviceId, FilePart file,
			boolean restoreSettings, boolean saveBootFile);

	/**
	 * Returns all devices from inventory.
	 *
	 * @return all devices from inventory
	 */
	Collection<DeviceDto> getAllDevices();

	/**
	 * Gets device from inventory.
	 *
	 * @param deviceId The identification number of device
	 * @return device if found, <code>null</code> otherwise
	 */
	DeviceDto getDevice(UUID deviceId);

	/**
	 * Sets initial Ip for device and reports it status with a {@link DeviceDto}.
	 *
	 * @param deviceId      The identification number of device to set the IP for
	 * @param initialIpDto IP to set to {@link DeviceDto}
	 * @return <code>Mono</code> with a device containing new initial IP
	 */
	Mono<DeviceDto> setInitialIp(UUID deviceId, DeviceDto.Ipv4Dto initialIpDto);

	/**
	 * Accepts usage of ipv6 link local for communication with given device.
	 *
	 * @param deviceId The identification number of device to accept usage of ipv6
	 *                 link local for communication
	 * @return accepted <code>DeviceDto</code>
	 */
	Mono<DeviceDto> useIpv6LinkLocal(UUID deviceId);



	/**
	 * Accepts first or new certificate for encrypted communication with device.
	 *
	 * @param deviceId
	 *            The identification number of device to accept certificate
	 * @return accepted <code>DeviceDto</code>
	 */
	DeviceDto acceptCertificate(UUID deviceId);

	/**
	 * Do Factory Preset Command
	 *
	 * @param deviceId
	 *            The identification number of device do FPC for
	 * @param newPassword
	 *            new password of device account
	 * @return device with new Factory Preset status
	 */
	Mono<DeviceDto> doFpc(UUID deviceId, String newPassword);

	/**
	 * Sets access password for existing device to configure credentials for input
	 * agent configuration.
	 *
	 * @param deviceId The identification number of device
	 * @param password The access password
	 * @return device
	 */
	Mono<DeviceDto> setAccessPassword(UUID deviceId, @NotEmpty String password);

	/**
	 * Stores changed device data and yields the stored device. The NotNull constraint takes effect
	 * only where method validation is applied to the implementation.
	 */
	Mono<DeviceDto> updateDevice(@NotNull DeviceDto device);

	/**
	 * Controls signaling of device and returns status.
	 *
	 * @param deviceId     id of device to control signaling for
	 * @param signalEnable whether signaling should be enabled or disabled
	 * @return <code>Mono</code> with a device containing new signaling status
	 */
	Mono<DeviceDto> signal(UUID deviceId, Boolean signalEnable);

	/**
	 * Changes HIDiscovery mode of given device.
	 *
	 * @param deviceId        id of device to change HIDiscovery mode for
	 * @param hiDiscoveryMode HIDiscovery mode to set on the device
	 * @return The device whose HIDiscovery mode was changed
	 */
	Mono<DeviceDto> setHiDiscoveryMode(UUID deviceId, @NotNull HiDiscoveryMode hiDiscoveryMode);


	/**
	 * Discovers devices in network.
	 *
	 * @return <code>Flux</code> with all discovered devices
	 */
	Flux<DeviceDto> performDiscovery();

	/**
	 * Reloads the device referenced by the given identifier and yields it.
	 */
	Mono<DeviceDto> reloadDevice(UUID deviceid);

	/**
	 * Sends ICMP echo request to the host referenced by the specified identifier.
	 *
	 * @param deviceId
	 *            The device identifier.
	 * @param timeout
	 *            Timeout in milliseconds (can be {@code null}).
	 * @param ttl
	 *            TTL (can be {@code null}).
	 * @return {@link PingResultAgentDto} object containing a response (or an error).
	 */
	Mono<PingResultAgentDto> pingDevice(UUID deviceId, Long timeout, Integer ttl);

	/**
	 * Queries save configuration status of device and returns it.
	 *
	 * @param deviceId identification number of device
	 * @return {@link Mono} yielding device with updated status of save
	 *         configuration
	 */
	Mono<DeviceDto> getSaveConfigStatus(UUID deviceId);

	/**
	 * Saves device configuration and returns it status after operation finish.
	 *
	 * @param deviceId identification number of device to save configuration for
	 * @return {@link Mono} yielding device with save configuration status
	 */
	Mono<DeviceDto> saveDeviceConfig(UUID deviceId);

	/**
	 * Removes all devices from the list. It returns no result, so the call returning is the only
	 * sign that it finished.
	 */
	void clearDeviceList();

	/**
	 * Trust devices.
	 *
	 * @param trustDevices Trust devices DTO with paths to truststore and keystore files.
	 * @return a {@link Flux} containing all {@link DeviceDto}.
	 */
	Flux<DeviceDto> trustDevices(TrustDevicesDto trustDevices);

	/**
	 * Return true if the devices are trusted.
	 *
	 * @return true if the devices are trusted, false otherwise
	 */
	Boolean getTrustDevices();

	/**
	 * Reboots the device and yields it. The inventory counterpart only signals completion or
	 * error, so the device in this result does not come from that signal.
	 */
	Mono<DeviceDto> rebootDevice(UUID deviceId);
}
