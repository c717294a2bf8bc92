/*
 * Declares the subnet operations offered over DTOs: create and update from request DTOs, lookups
 * by subnet, member or device id, member and gateway edits, deletions, validation and
 * partial-topology queries. Lookups that may miss return Optional, while bulk queries return
 * collections or sets.
 */
package com.brarilix.planner.controllers.model.subnet;

import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.model.base.Validation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface SubnetMgmtService {

    SubnetDto create(SubnetCreateDto createDto);

    SubnetDto update(SubnetUpdateDto update);

    Optional<SubnetDto> findSubnetById(UUID subnetId);

    Collection<SubnetDto> getSubnets();

    void deleteAll();

    void deleteSubnet(UUID id);

    SubnetLayerDto getSubnetLayer();

    /**
     * Takes an address string and prefix and answers in the same SubnetInfoDto form that
     * SubnetMapper produces.
     */
    SubnetInfoDto createSubnetInfo(String ipAddress, int prefix);

    Optional<SubnetDto> findSubnetByMemberId(UUID memberId);

    List<UUID> deleteMembers(Collection<UUID> keySet);

    /**
     * members has the same shape as SubnetDto.members, member id to address text, as does the map
     * passed to updateMembers.
     */
    Optional<SubnetDto> patchMembers(UUID id, Map<UUID, String> members);

    List<Validation> validate(SubnetDto dto);

    Optional<SubnetDto> updateMembers(UUID id, Map<UUID, String> members);

    Collection<DeviceDto> findAllMembersById(UUID query);

    PartialTopologyDto findPartialTopologyBySubnet(UUID subnetId);

    PartialTopologyDto findPartialTopologyBySubnet(SubnetDto subnet);

    Set<SubnetDto> findSubnetForDevice(UUID deviceId);

    Collection<UUID> findAllGatewayIds();

    Set<UUID> findPossibleMembers(SubnetDto subnet);

    void deleteGateway(UUID id);

    Optional<SubnetDto> updateGateway(UUID id, GatewayDto update);

    Collection<UUID> findPossibleGateways(SubnetDto subnet);

    Collection<SubnetDto> findAllSubnetsOfGateway(UUID id);
}
