package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.TrustDevicesDto;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.southbound.functionblocks.uploadcli.CliUploadInfo;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.UUID;

import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Provides access to device inventory.
 *
 */
public interface DeviceInventoryService {

	/**
	 * Returns all devices from inventory.
	 *
	 * @return all devices from inventory
	 */
	Collection<Device> getAllDevices();

	/**
	 * Gets device from inventory.
	 *
	 * @param deviceId The identification number of device
	 * @return device if found, <code>null</code> otherwise
	 */
	Device getDevice(UUID deviceId);

	/**
	 * Adds device to inventory and returns it.
	 *
	 * @param device data of device to add
	 * @return device which was added to inventory
	 */
	Device addDevice(@NotNull Device device);

	/**
	 * Sets initial Ip for device and reports it status with a {@link Device}.
	 *
	 * @param deviceId       The identification number of device to set the IP
	 * @param initialIpv4 IP to set to {@link Device}
	 * @return <code>Mono</code> with a device containing new initial IP
	 */
	Mono<Device> setInitialIp(UUID deviceId, Device.Ipv4 initialIpv4);

	/**
	 * Accepts certificate for encrypted communication with device.
	 *
	 * @param deviceId
	 *            The identification number of device to accept certificate
	 * @return accepted <code>Device</code>
	 */
	Device acceptCertificate(UUID deviceId);

	/**
	 * Accepts certificate for encrypted communication with all devices.
	 *
	 * @return <code>Flux</code> with all devices, whose certificate we accepted.
	 */
	Flux<Device> acceptSelfSignedCertificates();

	/**
	 * Accepts unencrypted connections for all devices.
	 *
	 * @return <code>Flux</code> with all devices, whose unencrypted connection we accepted.
	 */
	Flux<Device> acceptUnencryptedConnections();

	/**
	 * Accepts usage of ipv6 link local for communication with given device.
	 *
	 * @param deviceId The identification number of device to accept usage of ipv6
	 *                 link local for communication
	 * @return accepted <code>Device</code>
	 */
	Mono<Device> useIpv6LinkLocal(UUID deviceId);

	/**
	 * Do Factory Preset Command
	 *
	 * @param deviceId
	 *            The identification number of device do FPC for
	 * @param newPassword
	 *            new password of device account
	 * @return device with new Factory Preset status
	 */
	Mono<Device> doFpc(UUID deviceId, String newPassword);

	/**
	 * Sets access password for existing device to configure credentials for input
	 * agent configuration.
	 *
	 * @param deviceId The identification number of device
	 * @param password The access password
	 * @return stored device
	 */
	Mono<Device> setAccessPassword(UUID deviceId, @NotEmpty String password);

	/**
	 * Stores changed data of an existing device and yields the stored device. NotNull is enforced
	 * only where method validation applies.
	 */
	Mono<Device> updateDevice(@NotNull Device device);

	/**
	 * Controls signaling of device and returns status.
	 *
	 * @param deviceId     id of device to control signaling for
	 * @param signalEnable whether signaling should be enabled or disabled
	 * @return <code>Mono</code> with a device containing new signaling status
	 */
	Mono<Device> signal(UUID deviceId, Boolean signalEnable);

	/**
	 * Changes HIDiscovery mode of given device.
	 *
	 * @param deviceId        id of device to change HIDiscovery mode for
	 * @param hiDiscoveryMode HIDiscovery mode to set on the device
	 * @return The device whose HIDiscovery mode was changed
	 */
	Mono<Device> setHiDiscoveryMode(UUID deviceId, @NotNull HiDiscoveryMode hiDiscoveryMode);

	/**
	 * Queries save configuration status of device and returns it.
	 *
	 * @param deviceId identification number of device
	 * @return {@link Mono} yielding device with updated status of save
	 *         configuration
	 */
	Mono<Device> getSaveConfigStatus(UUID deviceId);

	/**
	 * Saves device configuration and returns it status after operation finish.
	 *
	 * @param deviceId identification number of device to save configuration for
	 * @return {@link Mono} yielding device with save configuration status
	 */
	Mono<Device> saveDeviceConfig(UUID deviceId);

	/**
	 * Removes all devices from the inventory and returns no result.
	 */
	void clear();

	/**
	 * Update device inventory from received device data
	 *
	 * @param storedDeviceData    stored Device data
	 * @param receivedDeviceData received Device data from rescan
	 */
	void updateDeviceAtRescan(Device storedDeviceData, Device receivedDeviceData);

	/**
	 * Returns the device to be used for updating the supplied device.
	 *
	 * @param device device to find the device for update of
	 * @return device to update
	 */
	Device getDeviceForUpdate(Device device);

	/**
	 * Trust devices.
	 *
	 * @param trustDevices Trust devices DTO with paths to truststore and keystore files.
	 * @return a {@link Flux} containing all {@link Device}.
	 */
	Flux<Device> trustDevices(TrustDevicesDto trustDevices);

	/**
	 * Return true if the devices are trusted.
	 *
	 * @return true if the devices are trusted, false otherwise
	 */
	Boolean getTrustDevices();

	/**
	 * Uploads the CLI commands to the device. A Mono<Void> carries no value: it completes empty on
	 * success and signals an error on failure. Callers that need the device state read it
	 * separately, for example with getDevice.
	 */
	Mono<Void> uploadCLI(UUID deviceId, CliUploadInfo cliUploadCommandsList);

	/**
	 * Uploads the firmware file to the device, passing both flags as given. Like uploadCLI, it
	 * completes empty on success.
	 */
	Mono<Void> uploadFirmware(UUID deviceId, FilePart firmwareFile,
			boolean restoreSettings, boolean saveBootFile);

	/**
	 * Reboots the device. It completes empty on success and with an error otherwise.
	 */
	Mono<Void> rebootDevice(UUID deviceId);

	/**
	 * Starts checking whether the device is reachable. The returned Mono carries no value, so
	 * reachability itself is not reported through it.
	 */
	Mono<Void> startCheckingReachability(UUID deviceId);

	/**
	 * Announces a state change of the given device. It returns nothing, so the caller gets no sign
	 * whether the change was received.
	 */
	void notifyChangedDeviceState(Device device);


}
