package com.brarilix.explorer.services;

import com.brarilix.explorer.model.Device;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.fpc.FpcDto;
import com.brarilix.southbound.functionblocks.fpc.FpcFunctionBlock;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupFunctionBlock;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Checks whether or not it is possible to login to the device using the
 * configured username and password.
 *
 */
@Slf4j
@Service
public class DeviceLoginChecker {

	/**
	 * These fields are set through the setters below and stay null until Spring calls them. An
	 * instance created by hand needs all three set.
	 */
	private SystemGroupFunctionBlock sysGroupFunctionBlock;
	private FpcFunctionBlock fpcPerform;

	private AgentConfigurationRepository agentConfigurationRepository;

	@Autowired
	public void setAgentConfigurationRepository(AgentConfigurationRepository agentConfigurationRepository) {
		this.agentConfigurationRepository = agentConfigurationRepository;
	}

	@Autowired
	public void setSysGroupFunctionBlock(SystemGroupFunctionBlock sysGroupFunctionBlock) {
		this.sysGroupFunctionBlock = sysGroupFunctionBlock;
	}

	@Autowired
	public void setFpcPerform(FpcFunctionBlock fpcPerform) {
		this.fpcPerform = fpcPerform;
	}

	/**
	 * Attempts to login and returns whether or not it is possible to login to the
	 * device.
	 *
	 * @param device   where to authenticate
	 * @param password authentication data to be checked
	 * @return {@code true} whether login to device is possible, {@code false} in
	 *         the otherwise case
	 */
	public Mono<Boolean> isLoginPossible(Device device, String password) {
		var agentConfiguration = getAgentConfiguration(device, password);

		// If the device has no HTTP agent configuration, the result is false and the device is
		// never contacted.
		if (agentConfiguration.isEmpty()) {
			return Mono.just(false);
		}

		// Login counts as possible only if the device returns a system name. Every error,
		// including rejected credentials or an unreachable device, becomes false, so callers
		// cannot tell these cases apart.
		return sysGroupFunctionBlock.getData(agentConfiguration.get()).map(sysDto -> sysDto.getSystemName() != null)
				.onErrorResume(e -> Mono.just(false));
	}

	private Optional<AgentConfiguration> getAgentConfiguration(Device device, String password) {
		return getAgentConfiguration(device.getId(), password);
	}

	/**
	 * Only the first HTTP agent configuration of the device is used. Username and password are set
	 * on a new instance built from it, not on the object the repository returned.
	 */
	private Optional<AgentConfiguration> getAgentConfiguration(UUID id, String password) {
		return agentConfigurationRepository.findAllAgentConfigurationByDeviceId(id).stream()
				.filter(AgentConfigurationHttp.class::isInstance).map(AgentConfigurationHttp.class::cast).findFirst()
				.map(a -> {
			AgentConfigurationHttp agentConfigHttp = new AgentConfigurationHttp(a);
			// The username is always "admin", whatever the stored configuration held.
			agentConfigHttp.setUsername("admin");
			agentConfigHttp.setPassword(password); // TODO: replace with custom username and password.
			return agentConfigHttp;
		});
	}

	public Mono<Void> doFpc(UUID uuid, String newPassword) {
		// Authenticates with the fixed password shown, not with newPassword, which is only sent as
		// the value to set.
		var agentConfiguration = getAgentConfiguration(uuid, "private");

		if (agentConfiguration.isPresent()) {
			FpcDto fpcPerformDto = new FpcDto();
			fpcPerformDto.setNewPassword(newPassword);

			return this.fpcPerform.setData(agentConfiguration.get(), fpcPerformDto);
		}

		// Without an HTTP agent configuration, the call fails with ErrorKey.FAILED instead of
		// completing empty.
		return Mono.error(new SouthboundException("Do not have any agent configuration to use for this device",
				ErrorKey.FAILED));
	}

}
