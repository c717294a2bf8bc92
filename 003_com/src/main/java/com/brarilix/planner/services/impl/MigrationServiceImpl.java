/*
 * Upgrades saved projects step by step to the current ProjectDto format. migrate picks the
 * doMigrate overload for the DTO's runtime class. V1 first gains a subnet layer derived from
 * device IPv4 addresses, then goes through the V2 step. That step turns VLANs into subnets,
 * attaches the old IP subnet data where membership matches one old subnet, and adds the remaining
 * connected IP-only subnets. The V2 step sets unsupportedConfiguration whenever it cannot carry a
 * setting over cleanly, and it ends in the identity overload for ProjectDto.
 */
package com.brarilix.planner.services.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.project.BaseProjectDto;
import com.brarilix.planner.controllers.model.project.MigrationMapper;
import com.brarilix.planner.controllers.model.project.ProjectDto;
import com.brarilix.planner.controllers.model.project.ProjectV1Dto;
import com.brarilix.planner.controllers.model.project.ProjectV2Dto;
import com.brarilix.planner.controllers.model.subnet.GatewayDto;
import com.brarilix.planner.controllers.model.subnet.IPv4DataDto;
import com.brarilix.planner.controllers.model.subnet.SubnetDto;
import com.brarilix.planner.controllers.model.subnet.SubnetInfoDto;
import com.brarilix.planner.controllers.model.subnet.SubnetLayerDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetLayerV1Dto;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetV1Dto;
import com.brarilix.planner.controllers.model.topology.DeviceV1Dto;
import com.brarilix.planner.controllers.model.topology.Ipv4Dto;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.controllers.model.topology.TopologyV1Dto;
import com.brarilix.planner.controllers.model.vlan.VlanLayerDto;
import com.brarilix.planner.model.base.subnet.IpUtils;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.services.SubnetIpMgmtService;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

@Service
public class MigrationServiceImpl implements MigrationService {

    @Autowired
    private SubnetIpMgmtService subnetService;

    @Autowired
    private MigrationMapper mapper;

    @Autowired
    private TopologyMapper topologyMapper;

    @Autowired
    SubnetMapper newSubnetMapper;

    /**
     * V1 projects are first upgraded to V2, and this call then resolves at compile time to the
     * ProjectV2Dto overload.
     */
    protected ProjectDto doMigrate(ProjectV1Dto dto) {
        ProjectV2Dto converted = migrateIpSettings(dto);
        return doMigrate(converted);
    }

    protected ProjectDto doMigrate(ProjectV2Dto dto) {
        ProjectDto converted = mapper.toProjectDto(dto);

        // Maps each member id that has a non-null host value to the old subnet containing it;
        // Collectors.toMap throws IllegalStateException if one member id appears in two old
        // subnets.
        Map<UUID, SubnetV1Dto> subnetByMember = Optional.ofNullable(dto.getSubnetLayer())
            .map(SubnetLayerV1Dto::getSubnets)
            .stream()
            .flatMap(Collection::stream)
            .flatMap(s -> s.getMembers().entrySet().stream().filter(e -> Objects.nonNull(e.getValue()))
                .map(e -> Pair.of(e.getKey(), s)))
            .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

        Set<SubnetDto> migrated = Optional.ofNullable(dto.getVlanLayer()).map(VlanLayerDto::getVlans)
            .stream()
            .flatMap(Collection::stream)
            .map(newSubnetMapper::map)
            .collect(Collectors.toSet());

        migrated.forEach(s -> {
            // Collects the distinct old subnets that hold any member of this VLAN-derived subnet;
            // members without an old subnet are ignored.
            Set<SubnetV1Dto> matchingSubnets = s.getMembers().keySet().stream().map(subnetByMember::get)
                .filter(Objects::nonNull).collect(Collectors.toSet());

            // With exactly one matching old subnet, its IPv4 data is attached, and each member's
            // value is replaced by the old host value where the old subnet has one. For example, A
            // mapped to x becomes A mapped to 10 if the old subnet maps A to 10. A non-blank old
            // default gateway still marks the project unsupported.
            if (matchingSubnets.size() == 1) {
                SubnetV1Dto old = matchingSubnets.iterator().next();
                IPv4DataDto iPv4DataDto = mapper.toBaseSubnetDto(old, null);
                s.setIpv4Data(iPv4DataDto);

                Map<UUID, String> members = Maps.newHashMap(s.getMembers());
                members.replaceAll((id, val) -> old.getMembers().getOrDefault(id, val));
                s.setMembers(members);
                if (StringUtils.hasText(old.getDefaultGateway())) {
                    converted.setUnsupportedConfiguration(Boolean.TRUE);
                }
            } else if (matchingSubnets.size() > 1) {
                converted.setUnsupportedConfiguration(Boolean.TRUE);
            }
        });

        // Every member id of a VLAN-derived subnet counts as mapped, and removing those ids leaves
        // only the old subnets of members that belong to no VLAN.
        Set<UUID> alreadyMapped = migrated.stream()
            .flatMap(s -> s.getMembers().entrySet().stream()).map(Map.Entry::getKey).collect(Collectors.toSet());
        subnetByMember.keySet().removeAll(alreadyMapped);

        Topology topology = topologyMapper.toTopology(converted.getTopology());
        // The topology must be initialised before the hasConnectivity checks below.
        topology.init();
		// The same old subnet can be the value for several member keys, so the set removes
		// duplicates.
		Set<SubnetV1Dto> subnetV1Dtos = new HashSet<>(subnetByMember.values());
		Set<SubnetDto> ipOnly = subnetV1Dtos
            .stream()
            .peek(s -> {
                if (!Sets.intersection(s.getMembers().keySet(), alreadyMapped).isEmpty()) {
                    converted.setUnsupportedConfiguration(Boolean.TRUE);
                }

                if (!topology.hasConnectivity(s.getMembers().keySet())) {
                    converted.setUnsupportedConfiguration(Boolean.TRUE);
                }
            })
            .filter(s -> Sets.intersection(s.getMembers().keySet(), alreadyMapped).isEmpty())
            .filter(s -> topology.hasConnectivity(s.getMembers().keySet()))
            .map(sub -> mapper.map(sub, mapper.toBaseSubnetDto(sub, null), null))
            .collect(Collectors.toSet());
		migrated.addAll(ipOnly);
		
        // The merged subnets form a new layer with a fresh random id, replacing whatever the
        // mapper produced.
        converted.setSubnetLayer(new SubnetLayerDto(UUID.randomUUID(), migrated));

        return doMigrate(converted);
    }

    public GatewayDto findGatewayAmongMembers(SubnetV1Dto dto) {
        // Computes the gateway's host section for the subnet prefix and returns the first member
        // whose value equals it, as a GatewayDto. The result is null if the host section or the
        // members map is null, or if no member matches; with several matches the pick depends on
        // map iteration order.
        return Optional.ofNullable(IpUtils.getHostSection(dto.getDefaultGateway(), dto.getPrefix()))
                .flatMap(
                        hostSection -> Optional.ofNullable(dto.getMembers())
                                .map(m -> Maps.filterValues(m, value -> Objects.equals(value, hostSection)))
                )
                .map(Map::entrySet)
                .stream().flatMap(Collection::stream)
                .findFirst()
                .map(newSubnetMapper::toGatewayDto)
                .orElse(null);
    }

    /**
     * Terminal step: a current-format project is returned unchanged.
     */
    protected ProjectDto doMigrate(ProjectDto dto) {
        return dto;
    }

    @Override
    public ProjectDto migrate(BaseProjectDto dto) {
        if (dto == null) {
            return null;
        }
        // The overload is looked up by the DTO's runtime class, so each supported version class
        // needs its own doMigrate overload. Using getClass() lets overloads in a subclass be found
        // too.
        Method method = ReflectionUtils.findMethod(getClass(), "doMigrate", dto.getClass());
        ReflectionUtils.makeAccessible(method);
        Object invokeMethod = ReflectionUtils.invokeMethod(method, this, dto);
        return (ProjectDto) invokeMethod;
    }


    private SubnetV1Dto createSubnetDto(int idx, SubnetInfoDto info, List<DeviceV1Dto> devices) {
        // The subnet's default gateway is the first non-blank IPv4 gateway among its devices, or
        // null if none has one.
        String gwIp = devices.stream()
                .map(DeviceV1Dto::getIpv4)
                .map(Ipv4Dto::getGateway)
                .filter(Objects::nonNull)
                .filter(StringUtils::hasText)
                .findFirst()
                .orElse(null);

        SubnetV1Dto subnetDto = new SubnetV1Dto();
        subnetDto.setId(UUID.randomUUID());
        subnetDto.setName(info.getNetworkAddress() + "/" + info.getPrefix() + " (" + idx + ")");
        subnetDto.setIpAddress(info.getNetworkAddress());
        subnetDto.setDefaultGateway(gwIp);
        subnetDto.setDnsServer(null);
        subnetDto.setInfo(info);
        subnetDto.setPrefix(info.getPrefix());

        // Each device id maps to the host part of its address under the subnet prefix; a duplicate
        // device id makes toMap throw.
        Map<UUID, String> collect = devices.stream().collect(Collectors.toMap(DeviceV1Dto::getId, d -> {
            String address = d.getIpv4().getAddress();
            return IpUtils.getHostSection(address, info.getPrefix());
        }));
        subnetDto.setMembers(collect);

        return subnetDto;
    }

    private ProjectV2Dto migrateIpSettings(ProjectV1Dto dto) {
        // Projects at version 2 or above, or ones that already have subnets, are only mapped to
        // V2; subnets are derived from addresses only for older projects that have none.
        ProjectV2Dto mapped = mapper.toProjectV2Dto(dto);
        Integer version = dto.getVersion();
        if (version >= 2) {
            return mapped;
        }
        if (dto.getSubnetLayer() != null && !CollectionUtils.isEmpty(dto.getSubnetLayer().getSubnets())) {
            return mapped;
        }

        // Devices with a non-blank IPv4 address are grouped by the SubnetInfoDto computed from
        // address and prefix, with a missing prefix counted as 0. Devices share a group when their
        // SubnetInfoDto objects are equal.
        Set<DeviceV1Dto> devices = Optional.ofNullable(dto.getTopology()).map(TopologyV1Dto::getNodes).orElse(Collections.emptySet());
        Map<SubnetInfoDto, List<DeviceV1Dto>> bySubnetInfo = devices.stream()
                .filter(d -> d.getIpv4() != null && StringUtils.hasText(d.getIpv4().getAddress()))
                .collect(Collectors.groupingBy(d -> {
                    String address = d.getIpv4().getAddress();
                    Integer prefix = d.getIpv4().getPrefix() == null ? 0 : d.getIpv4().getPrefix();
                    return subnetService.createSubnetInfo(address, prefix);
                }));
        if (bySubnetInfo.isEmpty()) {
            return mapped;
        }

        Set<SubnetV1Dto> subnets = bySubnetInfo.entrySet().stream()
                .flatMap(entry -> {
                    SubnetInfoDto info = entry.getKey();
                    // Each group is split into chunks no larger than the subnet's host count,
                    // capped for the int cast. If the count is 254, 300 devices give chunks of 254
                    // and 46, named (1) and (2).
                    long count = Math.min(info.getHostRange().getCount(), Integer.MAX_VALUE);
                    // A separate counter per group makes numbering restart at 1 for each subnet.
                    AtomicInteger idx = new AtomicInteger(1);
                    return Lists.partition(entry.getValue(), (int) count).stream()
                            .map(d -> createSubnetDto(idx.getAndIncrement(), info, d));
                })
                .collect(Collectors.toSet());

        SubnetLayerV1Dto subnetLayerDto = new SubnetLayerV1Dto();
        subnetLayerDto.setSubnets(subnets);

        mapped.setSubnetLayer(subnetLayerDto);

        return mapped;
    }

}
