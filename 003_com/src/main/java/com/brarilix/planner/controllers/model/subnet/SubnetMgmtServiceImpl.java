/*
 * Spring service that sits between the subnet DTOs and the domain layer: inputs are converted to
 * domain `Subnet` objects by `SubnetMapper`, the work is delegated to `SubnetService`, and results
 * are turned back into `SubnetDto`s. Each returned `SubnetDto` is built from the subnet together
 * with the properties that `SubnetService` stores for that subnet's id. Topology queries collect
 * the member ids and the gateway id of a subnet. They then either ask `TopologyMgmtService` for a
 * partial topology or build one locally. The class keeps no state beyond its four injected
 * collaborators.
 */
package com.brarilix.planner.controllers.model.subnet;

import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.subnet.IPv4Data;
import com.brarilix.planner.model.base.subnet.Subnet;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyMgmtService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubnetMgmtServiceImpl implements SubnetMgmtService {

    @Autowired
    SubnetService service;
    @Autowired
    SubnetMapper mapper;
    @Autowired
    TopologyMapper topoMapper;
    @Autowired
    TopologyMgmtService topo;

    @Override
    public SubnetDto create(SubnetCreateDto createDto) {
        // A null request returns null without reaching the service, so callers must handle a null
        // result.
        if (createDto == null) {
            return null;
        }
        var subnet = mapper.toSubnet(createDto);
        subnet = service.create(subnet);
        // Properties are saved under the id of the subnet returned by `create`, not the mapped
        // input, so they attach to the stored subnet.
        return mapper.toSubnetDto(subnet, service.saveProperties(subnet.getId(), createDto.getProperties()));
    }

    @Override
    public SubnetDto update(SubnetUpdateDto updateDto) {
        // Unlike `create`, there is no null guard here. Properties are updated under the id of the
        // subnet that `update` returned.
        var updated = service.update(mapper.toSubnet(updateDto));
        return mapper.toSubnetDto(updated, service.updateProperties(updated.getId(), updateDto.getProperties()));
    }

    @Override
    public void deleteSubnet(UUID id) {
        service.delete(id);
    }

    @Override
    public void deleteAll() {
        service.deleteAll();
    }

    @Override
    public Optional<SubnetDto> findSubnetById(UUID id) {
        // Properties are looked up with the requested id; an unknown id yields an empty Optional
        // and no properties lookup.
        return service.findSubnetById(id).map(subnet -> mapper.toSubnetDto(subnet, service.findPropertiesById(id)));
    }

    @Override
    public Collection<SubnetDto> getSubnets() {
        // Each subnet triggers its own properties lookup, so N subnets cost N extra service calls.
        return service.findAll().stream()
                .map(subnet -> mapper.toSubnetDto(subnet, service.findPropertiesById(subnet.getId())))
                .toList();
    }

    @Override
    public SubnetLayerDto getSubnetLayer() {
        // The layer is paired with the service-wide properties, not the properties of any single
        // subnet.
        return mapper.mapSubnetLayerDto(service.getDefaultSubnetLayer(), service.getProperties());
    }

    @Override
    public SubnetInfoDto createSubnetInfo(String ip, int prefix) {
        return mapper.toSubnetInfoDto(service.createSubnetInfo(ip, prefix));
    }

    @Override
    public Optional<SubnetDto> findSubnetByMemberId(UUID memberId) {
        return service.findSubnetByMemberId(memberId)
                .map(subnet -> mapper.toSubnetDto(subnet, service.findPropertiesById(subnet.getId())));
    }

    @Override
    public Optional<SubnetDto> updateMembers(UUID id, Map<UUID, String> mapping) {
        // The id-to-string mapping is converted before delegating. `patchMembers` below differs
        // only in calling `service.patchMembers` instead of `updateMembers`.
        var mapped = mapper.mapMembers(mapping);
        return service.updateMembers(id, mapped)
                .map(s -> mapper.toSubnetDto(s, service.findPropertiesById(s.getId())));
    }

    @Override
    public Optional<SubnetDto> patchMembers(UUID id, Map<UUID, String> mapping) {
        var mapped = mapper.mapMembers(mapping);
        return service.patchMembers(id, mapped)
                .map(s -> mapper.toSubnetDto(s, service.findPropertiesById(s.getId())));
    }

    @Override
    public List<UUID> deleteMembers(Collection<UUID> members) {
        // Members are deleted one by one and each result is streamed and flattened, so a member
        // whose deletion returns nothing adds no entry to the list.
        return members.stream()
                .flatMap(id -> service.deleteMember(id).stream()).toList();
    }

    @Override
    public List<Validation> validate(SubnetDto subnet) {
        return service.validate(mapper.toSubnet(subnet));
    }

    @Override
    public Collection<DeviceDto> findAllMembersById(UUID id) {
        // A missing subnet, or one whose members map is null, gives an empty list. Otherwise there
        // is one `topo.getDevice` call per member key.
        var subnet = service.findSubnetById(id);
        return subnet
                .map(Subnet::getMembers)
                .map(Map::keySet)
                .map(Collection::stream)
                .orElse(Stream.empty())
                .map(topo::getDevice)
                .toList();
    }

    @Override
    public PartialTopologyDto findPartialTopologyBySubnet(UUID id) {
        var subnetById = service.findSubnetById(id);
        // The id set merges the member keys with the gateway id; a null members map or null IPv4
        // data simply adds nothing. For example, members {a, b} with gateway a give {a, b},
        // because the Set drops the duplicate.
        return subnetById.map(s -> {
                    var memberIds = Optional.ofNullable(s.getMembers())
                            .map(Map::keySet)
                            .stream().flatMap(Set::stream);
                    var gwIds = Optional.ofNullable(s.getIpv4Data())
                            .map(IPv4Data::getGateway)
                            .map(IPv4Data.Gateway::id)
                            .stream();
                    return Stream.concat(memberIds, gwIds).collect(Collectors.toSet());
                })
                .map(ids -> subnetById.filter(SubnetLayer.HAS_VLAN_ID)
                        .map(s -> topo.findPartialTopologyByDeviceIds(ids))
                        .orElse(new PartialTopologyDto(ids, ids, Collections.emptySet())))
                .orElseThrow(() -> new NoSuchElementException("Requested vlan is not present"));
    }

    @Override
    public PartialTopologyDto findPartialTopologyBySubnet(SubnetDto dto) {
        // This variant works on an unsaved DTO, and a null DTO throws `NoSuchElementException`. It
        // decides by a null `vlanId` instead of the `HAS_VLAN_ID` predicate.
        return Optional.ofNullable(dto)
                .map(s -> {
                    var memberIds = Optional.ofNullable(s.getMembers())
                            .map(Map::keySet)
                            .stream().flatMap(Set::stream);
                    var gwIds = Optional.ofNullable(s.getIpv4Data())
                            .map(IPv4DataDto::getGateway)
                            .map(GatewayDto::id)
                            .stream();
                    return Stream.concat(memberIds, gwIds).collect(Collectors.toSet());
                })
                .map(ids -> dto.getVlanId() == null ?
                        new PartialTopologyDto(ids, ids, Collections.emptySet())
                        : topo.findPartialTopologyByDeviceIds(ids)
                )
                .orElseThrow(() -> new NoSuchElementException("Requested vlan is not present"));
    }

    @Override
    public Set<SubnetDto> findSubnetForDevice(UUID id) {
        // Collected into a Set, so DTOs that are equal to each other collapse into one entry.
        return service.findPossibleSubnetByDeviceId(id).stream()
                .map(subnet -> mapper.toSubnetDto(subnet, service.findPropertiesById(subnet.getId())))
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<UUID> findAllGatewayIds() {
        return service.findAllGatewayIds();
    }

    @Override
    public Set<UUID> findPossibleMembers(SubnetDto subnet) {
        // The DTO is mapped to a domain subnet first, so the candidate search sees the same shape
        // as stored subnets.
        return service.findPossibleMembers(mapper.toSubnet(subnet));
    }

    @Override
    public Collection<UUID> findPossibleGateways(SubnetDto subnet) {
        return service.findPossibleGateways(mapper.toSubnet(subnet));
    }

    @Override
    public Collection<SubnetDto> findAllSubnetsOfGateway(UUID id) {
        return service.findAllSubnetsOfGateway(id).stream()
                .map(subnet -> mapper.toSubnetDto(subnet, service.findPropertiesById(subnet.getId())))
                .toList();
    }

    @Override
    public void deleteGateway(UUID id) {
        service.deleteGateway(id);
    }

    @Override
    public Optional<SubnetDto> updateGateway(UUID id, GatewayDto gateway) {
        // The gateway DTO is mapped before the update; an empty Optional from the service passes
        // straight through.
        return service.updateGateway(id, mapper.toGateway(gateway))
                .map(subnet -> mapper.toSubnetDto(subnet, service.findPropertiesById(subnet.getId())));
    }

}
