/*
 * Gives controllers a DTO view of device configurations and merged validation results, delegating
 * the actual work to ConfigurationService. Configurations are mapped to DTOs, and the separate
 * IPv4 and IPv6 validation maps are merged into one map of validation keys per device.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.project.ConfigurationDto;
import com.brarilix.planner.controllers.model.project.ConfigurationMapper;
import com.brarilix.planner.controllers.model.project.ExportFormat;
import com.brarilix.planner.model.base.Configuration;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.services.ConfigurationMgmtService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationMgmtServiceImpl implements ConfigurationMgmtService {

	@Autowired
	private ConfigurationService confService;

	@Autowired
	private ConfigurationMapper confMapper;

	@Override
	public ConfigurationDto getConfiguration(ExportFormat format, UUID deviceId) {
		Configuration cl = confService.getConfiguration(format, deviceId);
		// A missing configuration is passed through as null rather than an empty DTO.
		if(cl == null) {
			return null;
		}
		return confMapper.toConfigurationDto(cl);
	}

	@Override
	public Map<UUID, Collection<String>> validateDeviceSettings(Collection<UUID> filter) {
		Map<UUID, Set<Topology.Validation>> validateIpv4Settings = confService.validateIpv4Settings(filter);
		Map<UUID, Set<Topology.Validation>> validateIpv6Settings = confService.validateIpv6Settings(filter);
		// Both maps' entries are grouped by device id, so a device that appears in either map
		// appears once, with the keys of all its validations in one LinkedHashSet. IPv4 keys come
		// first, and a key reported by both checks is kept only once; a device present in only one
		// map still gets an entry.
		Map<UUID, Collection<String>> collect = Stream.concat(validateIpv4Settings.entrySet().stream(), validateIpv6Settings.entrySet().stream())
			.collect(Collectors.groupingBy(
					Map.Entry::getKey,
					Collectors.flatMapping(
							e -> e.getValue().stream().map(Topology.Validation::getKey),
							Collectors.toCollection(LinkedHashSet::new)
					)
			));
		return collect;
	}

}
