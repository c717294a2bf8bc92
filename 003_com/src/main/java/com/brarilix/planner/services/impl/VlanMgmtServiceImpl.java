/*
 * Treats each subnet that carries a VLAN id as a VLAN. Subnets are read from SubnetMgmtService and
 * converted with SubnetMapper.toVlanDto. The member and partial-topology lookups pass the id
 * straight to the subnet service, so a VLAN is addressed by its subnet's id, while deleteAll goes
 * to VlanService instead.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.subnet.SubnetMgmtService;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.controllers.model.vlan.VlanDto;
import com.brarilix.planner.services.VlanMgmtService;
import com.brarilix.planner.services.VlanService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VlanMgmtServiceImpl implements VlanMgmtService {

    @Autowired
    private SubnetMgmtService subnetService;

    @Autowired
    private VlanService vlanService;

    @Autowired
    SubnetMapper mapper;

    @Override
    public Collection<VlanDto> findAllVlans() {
        return subnetService.getSubnets()
                .stream()
                .filter(s -> Objects.nonNull(s.getVlanId()))
                .map(mapper::toVlanDto)
                .toList();
    }

    @Override
    public Collection<VlanDto> findVlanByIds(List<UUID> ids) {
        return subnetService.getSubnets()
                .stream()
                .filter(s -> Objects.nonNull(s.getVlanId()))
                .filter(sub -> ids.contains(sub.getId()))
                .map(mapper::toVlanDto)
                .toList();
    }

    @Override
    public VlanDto findVlanById(final UUID id) {
        return subnetService.findSubnetById(id)
                .filter(s -> Objects.nonNull(s.getVlanId()))
                .map(mapper::toVlanDto).orElse(null);
    }

    @Override
    public Collection<DeviceDto> findAllMembersByVlanId(final UUID id) {
        return subnetService.findAllMembersById(id);
    }

    @Override
    public PartialTopologyDto findPartialTopologyByVlanId(final UUID id) {
        return subnetService.findPartialTopologyBySubnet(id);
    }

    @Override
    public void deleteAll() {
        vlanService.deleteAll();
    }
}
