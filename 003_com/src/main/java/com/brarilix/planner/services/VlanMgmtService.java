/*
 * Declares VLAN reads returning VlanDto values, member devices and a partial topology for one VLAN
 * id, plus deleteAll.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.controllers.model.vlan.VlanDto;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface VlanMgmtService {
	Collection<VlanDto> findAllVlans();
	/**
	 * Takes ids as a List, so duplicates may be passed.
	 */
	Collection<VlanDto> findVlanByIds(List<UUID> ids);
	VlanDto findVlanById(UUID id);
	Collection<DeviceDto> findAllMembersByVlanId(UUID id);
	PartialTopologyDto findPartialTopologyByVlanId(UUID id);
	void deleteAll();
}
