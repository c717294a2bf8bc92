/*
 * Converts between the subnet REST DTOs and the subnet domain model in both directions. MapStruct
 * annotations describe the field-by-field copies, and default methods cover the conversions
 * MapStruct cannot infer. IP values travel as strings in DTOs and as IPv4Address or
 * IPv4AddressSection objects in the model, and every crossing goes through IpUtils. In all three
 * IPv4 data mappings, subnet info is recomputed from network address and prefix rather than
 * copied. A SubnetLayer holds its subnets in a map keyed by subnet id while its DTO holds a set,
 * so setToMap and mapToSet bridge the two.
 */
package com.brarilix.planner.controllers.model.subnet;

import com.google.common.collect.Maps;
import com.brarilix.planner.controllers.model.vlan.VlanDto;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.subnet.IPv4Data;
import com.brarilix.planner.model.base.subnet.IpUtils;
import com.brarilix.planner.model.base.subnet.Subnet;
import com.brarilix.planner.model.base.subnet.SubnetInfo;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.subnet.VlanData;
import com.brarilix.planner.model.base.topology.Topology;

import inet.ipaddr.ipv4.IPv4Address;
import inet.ipaddr.ipv4.IPv4AddressSection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper(componentModel = "spring")
public interface SubnetMapper {

    /**
     * Only subnetDto supplies copied fields; vlanId and onMerge take part solely in the all-null
     * check.
     */
    SubnetDto map(SubnetDto subnetDto, Integer vlanId, UUID onMerge);

    /**
     * Builds a subnet view of a VLAN: member ids come through asMap with no addresses, and
     * ipv4Data is left unset.
     */
    @Mapping(target = "members", source = "members")
    @Mapping(target = "ipv4Data", ignore = true)
    SubnetDto map(VlanDto mappedVlan);

    SubnetUpdateDto toNewSubnetUpdateDto(SubnetDto subnet);

    /**
     * The layer is constructed around topo; its id and memberMapping are not taken from the DTO,
     * and the DTO's subnet set is keyed by id through setToMap.
     */
    @Mapping(target = "memberMapping", ignore = true)
    @Mapping(target = "subnets", source = "subnet.subnets", qualifiedByName = "setToMap")
    @Mapping(target = "id", source = "subnet.id", ignore = true)
    SubnetLayer toSubnetLayer(SubnetLayerDto layerDto, Topology topo);

    Subnet clone(Subnet original);

    /**
     * Overwrites every mapped field of subnet with entry's value, nulls included under
     * SET_TO_NULL, while subnet keeps its own id; the same target instance is returned.
     */
    @Mapping(target = "id", ignore = true)
    @BeanMapping(nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_NULL)
    Subnet updateSubnet(Subnet entry, @MappingTarget Subnet subnet);

    /**
     * vlanId is unwrapped from VlanData by map(VlanData), and properties are supplied beside the
     * subnet rather than read from it.
     */
    @Mapping(target = "vlanId", source = "subnet.vlanData")
    @Mapping(target = "properties", source = "properties")
    SubnetDto toSubnetDto(Subnet subnet, Map<? extends String, Object> properties);

    SubnetInfoDto toSubnetInfoDto(SubnetInfo subnetInfo);

    @Mapping(target = "vlanData", source = "vlanId")
    @Mapping(target = "ipv4Data", source = "ipv4Data")
    Subnet toSubnet(SubnetDto subnet);

    @Mapping(target = "vlanData", source = "vlanId")
    Subnet toSubnet(SubnetUpdateDto items);

    /**
     * id is ignored so a create request cannot set one.
     */
    @Mapping(target = "id", ignore = true)
    @Mapping(target = "vlanData", source = "vlanId")
    Subnet toSubnet(SubnetCreateDto createDto);

    default Integer map(VlanData value) {
        if (value == null) {
            return null;
        } else {
            return value.getVlanId();
        }
    }

    /**
     * VlanData and its Integer id convert both ways with null kept as null, e.g. 42 becomes new
     * VlanData(42) and back to 42.
     */
    default VlanData map(Integer value) {
        if (value == null) {
            return null;
        } else {
            return new VlanData(value);
        }
    }

    /**
     * info is derived from the whole IPv4Data through the named toSubnetInfoDto(IPv4Data), which
     * recomputes it from address and prefix.
     */
    @Mapping(target = "networkAddress", source = "ipAddress")
    @Mapping(target = "info", source = "subnet", qualifiedByName = "toSubnetInfoDto")
    IPv4DataDto map(IPv4Data subnet);

    /**
     * info comes from toSubnetInfo(IPv4DataDto), so any info the client sent is replaced by one
     * computed from networkAddress and prefix.
     */
    @Mapping(target = "dnsServer", ignore = true)
    @Mapping(target = "ipAddress", source = "networkAddress")
    @Mapping(target = "info", source = "subnet", qualifiedByName = "toSubnetInfo")
    IPv4Data map(IPv4DataDto subnet);

    @Mapping(target = "dnsServer", ignore = true)
    @Mapping(target = "ipAddress", source = "networkAddress")
    @Mapping(target = "info", source = "dto", qualifiedByName = "toSubnetInfo")
    IPv4Data map(Ipv4DataModifyDto dto);

    /**
     * Every subnet turned into a VLAN gets the type APPLICATION.
     */
    @Mapping(target = "type", constant = "APPLICATION")
    VlanDto toVlanDto(SubnetDto dto);

    @Mapping(target = "id", source = "entry.key")
    @Mapping(target = "address", source = "entry.value")
    GatewayDto toGatewayDto(Map.Entry<UUID, String> entry);

    GatewayDto toGatewayDto(IPv4Data.Gateway data);

    IPv4Data.Gateway toGateway(GatewayDto value);

    default IPv4AddressSection toIPv4AddressSection(String update) {
        return IpUtils.toHostSection(update);
    }

    /**
     * Lets a (layer, properties-by-subnet-id) pair be mapped by name; it only unpacks into the
     * two-argument form.
     */
    @Named(value = "mapSubnetLayerDto")
    default SubnetLayerDto mapSubnetLayerDto(Pair<SubnetLayer, Map<UUID, Map<String, Object>>> pair) {
        return mapSubnetLayerDto(pair.getKey(), pair.getValue());
    }

    default SubnetLayerDto mapSubnetLayerDto(SubnetLayer subnetLayer, Map<UUID, Map<String, Object>> props) {
        // Null only when both are null; with just props present, an empty DTO with no id and no
        // subnets is returned.
        if (subnetLayer == null && props == null) {
            return null;
        } else {
            SubnetLayerDto result = new SubnetLayerDto();
            if (subnetLayer != null) {
                result.setId(subnetLayer.getId());
                // Subnets are read from memberMapping, not from the layer's subnets map, and each
                // one gets the properties stored under its own id.
                result.setSubnets(mapToSet(subnetLayer.getMemberMapping(), props));
            }
            return result;
        }
    }

    @Named(value = "setToMap")
    default Map<UUID, Subnet> setToMap(Set<SubnetDto> subnets) {
        if (subnets == null) {
            return null;
        } else {
            // Collectors.toMap throws IllegalStateException if two DTOs share an id, so ids must
            // be unique within the set.
            return subnets.stream()
                    .collect(Collectors.toMap(
                            BaseId::getId,
                            this::toSubnet
                    ));
        }
    }

    @Named(value = "mapToSet")
    default Set<SubnetDto> mapToSet(Map<UUID, Subnet> value, Map<UUID, Map<String, Object>> props) {
        if (value == null) {
            return null;
        } else {
            return value.values().stream()
                    .map(x -> this.toSubnetDto(x, props == null ? null : props.get(x.getId())))
                    .collect(Collectors.toSet());
        }
    }

    default IPv4Address map(String value) {
        return IpUtils.toIpAddress(value);
    }

    default Map<UUID, IPv4AddressSection> mapMembers(Map<UUID, String> mapping) {
        if (mapping == null) {
            return Collections.emptyMap();
        } else {
            // Null input yields an empty map rather than null; copying into a HashMap runs each
            // lazy transformValues conversion once and detaches the result from the source map.
            return new HashMap<>(
                    Maps.transformValues(mapping, IpUtils::toHostSection)
            );
        }
    }

    default Map<UUID, String> mapMembersDto(Map<UUID, IPv4AddressSection> mapping) {
        if (mapping == null) {
            return Collections.emptyMap();
        } else {
            // Reverse of mapMembers, rendering each section as range text through toSectionString.
            return new HashMap<>(
                    Maps.transformValues(mapping, this::toSectionString)
            );
        }
    }

    // Members carry only their ids here; their addresses stay unset
    default Map<UUID, String> asMap(Set<UUID> keySet) {
        // Maps.asMap returns a view backed by keySet whose every value is null, not a copy.
        return Maps.asMap(keySet, u -> null);
    }

    default Set<UUID> keySet(Map<UUID, String> map) {
        // Returns the map's own key-set view, so VLAN members become exactly the subnet's member
        // ids.
        return map.keySet();
    }

    /**
     * Unlike map(String), this hands IpUtils the key subnet.ipAddress.invalid along with the
     * address.
     */
    @Named(value = "ipAddress")
    default IPv4Address toIpAddress(String address) {
        return IpUtils.toIpAddress(address, "subnet.ipAddress.invalid");
    }

    default String toSectionString(IPv4AddressSection section) {
        if (section == null) {
            return null;
        }
        // Sections may be ranges, so they are rendered with IP_RANGE_STRING_OPTIONS rather than
        // plain toString.
        return section.toNormalizedString(IpUtils.IP_RANGE_STRING_OPTIONS);
    }

    default String toStringValue(IPv4Address networkAddress) {
        if (networkAddress == null) {
            return null;
        }
        return networkAddress.toString();
    }

    /**
     * Both toSubnetInfo overloads share one name, so MapStruct picks between them by source type;
     * each hands networkAddress and prefix to IpUtils.getSubnetInfo.
     */
    @Named("toSubnetInfo")
    default SubnetInfo toSubnetInfo(IPv4DataDto update) {
        if (update == null) {
            return null;
        }
        return IpUtils.getSubnetInfo(update.getNetworkAddress(), update.getPrefix());
    }

    /**
     * Builds the info DTO from the address and prefix of IPv4Data rather than from any info it
     * stores.
     */
    @Named("toSubnetInfoDto")
    default SubnetInfoDto toSubnetInfoDto(IPv4Data subnet) {
        if (subnet == null) {
            return null;
        }
        return toSubnetInfoDto(IpUtils.getSubnetInfo(subnet.getIpAddress(), subnet.getPrefix()));
    }

    @Named("toSubnetInfo")
    default SubnetInfo toSubnetInfo(Ipv4DataModifyDto update) {
        if (update == null) {
            return null;
        }
        return IpUtils.getSubnetInfo(update.getNetworkAddress(), update.getPrefix());
    }
}
