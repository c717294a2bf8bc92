/*
 * Implements SubnetMapper as a Spring component, performing each declared conversion with explicit
 * null checks. IP parsing and formatting, VLAN id wrapping and member conversions are delegated to
 * the interface's default methods. Most methods return null for a null source; the multi-source
 * ones return null only when every source is null and otherwise build from whatever is present.
 * Member and property maps copied directly go into new LinkedHashMaps, so the result does not
 * share them with the source, while asMap and keySet hand back views. Three protected helpers
 * cover IPv4DataDto to Ipv4DataModifyDto, property maps and host ranges.
 */
package com.brarilix.planner.controllers.model.subnet;

import com.brarilix.planner.controllers.model.vlan.VlanDto;
import com.brarilix.planner.model.base.subnet.IPv4Data;
import com.brarilix.planner.model.base.subnet.Subnet;
import com.brarilix.planner.model.base.subnet.SubnetInfo;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.model.base.vlan.VlanType;

import inet.ipaddr.ipv4.IPv4AddressSection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class SubnetMapperImpl implements SubnetMapper {

    @Override
    public SubnetDto map(SubnetDto subnetDto, Integer vlanId, UUID onMerge) {
        // Null only if all three are null; vlanId and onMerge are read nowhere else, so every
        // copied field, vlanId included, comes from subnetDto, and a null subnetDto gives an empty
        // DTO.
        if (subnetDto == null && vlanId == null && onMerge == null ) {
            return null;
        } else {
            SubnetDto subnetDto1 = new SubnetDto();
            if ( subnetDto != null ) {
                subnetDto1.setId(subnetDto.getId());
                subnetDto1.setName(subnetDto.getName());
                subnetDto1.setDescription(subnetDto.getDescription());
                subnetDto1.setVlanId(subnetDto.getVlanId());
                subnetDto1.setIpv4Data(subnetDto.getIpv4Data());
                Map<UUID, String> map = subnetDto.getMembers();
                if ( map != null ) {
                    // The copy keeps insertion order and keeps later edits to the result's map
                    // from reaching the source DTO's map.
                    subnetDto1.setMembers(new LinkedHashMap<UUID, String>(map));
                }
                Map<String, Object> map1 = subnetDto.getProperties();
                if ( map1 != null ) {
                    subnetDto1.setProperties(new LinkedHashMap<String, Object>(map1));
                }
            }
            return subnetDto1;
        }
    }

    @Override
    public SubnetDto map(VlanDto mappedVlan) {
        if (mappedVlan == null) {
            return null;
        } else {
            SubnetDto subnetDto = new SubnetDto();
            // Only member ids survive, each paired by asMap with a null address; ipv4Data and
            // description stay unset.
            subnetDto.setMembers(asMap(mappedVlan.getMembers()));
            subnetDto.setId(mappedVlan.getId());
            subnetDto.setName(mappedVlan.getName());
            subnetDto.setVlanId(mappedVlan.getVlanId());
            Map<String, Object> map = mappedVlan.getProperties();
            if ( map != null ) {
                subnetDto.setProperties(new LinkedHashMap<String, Object>(map));
            }
            return subnetDto;
        }
    }

    @Override
    public SubnetUpdateDto toNewSubnetUpdateDto(SubnetDto subnet) {
        if (subnet == null) {
            return null;
        } else {
            SubnetUpdateDto subnetUpdateDto = new SubnetUpdateDto();
            subnetUpdateDto.setId(subnet.getId());
            subnetUpdateDto.setName(subnet.getName());
            subnetUpdateDto.setDescription(subnet.getDescription());
            subnetUpdateDto.setVlanId(subnet.getVlanId());
            // The nested IPv4 data is narrowed to Ipv4DataModifyDto, dropping its info.
            subnetUpdateDto.setIpv4Data(iPv4DataDtoToIpv4DataModifyDto(subnet.getIpv4Data()));
            Map<UUID, String> map = subnet.getMembers();
            if ( map != null ) {
                subnetUpdateDto.setMembers(new LinkedHashMap<UUID, String>(map));
            }
            Map<String, Object> map1 = subnet.getProperties();
            if ( map1 != null ) {
                subnetUpdateDto.setProperties(new LinkedHashMap<String, Object>(map1));
            }
            return subnetUpdateDto;
        }
    }

    @Override
    public SubnetLayer toSubnetLayer(SubnetLayerDto subnet, Topology topo) {
        if (subnet == null && topo == null) {
            return null;
        } else {
            Topology topo1 = null;
            topo1 = topo;
            // The layer is built around topo even when the DTO is null; the DTO's id and
            // memberMapping are not copied.
            SubnetLayer subnetLayer = new SubnetLayer(topo1);
            if (subnet != null) {
                subnetLayer.setSubnets(setToMap(subnet.getSubnets()));
            }
            return subnetLayer;
        }
    }

    @Override
    public Subnet clone(Subnet original) {
        if (original == null) {
            return null;
        } else {
            // ipv4Data and vlanData references are handed over as they are; only the members map
            // is rebuilt, and its IPv4AddressSection values are the original's objects.
            Subnet subnet = new Subnet();
            subnet.setId(original.getId());
            subnet.setName(original.getName());
            subnet.setDescription(original.getDescription());
            subnet.setIpv4Data(original.getIpv4Data());
            subnet.setVlanData(original.getVlanData());
            Map<UUID, IPv4AddressSection> map = original.getMembers();
            if ( map != null ) {
                subnet.setMembers(new LinkedHashMap<UUID, IPv4AddressSection>(map));
            }
            return subnet;
        }
    }

    @Override
    public Subnet updateSubnet(Subnet entry, Subnet subnet) {
        // A null entry leaves the target untouched; id is never copied, so the target keeps its
        // identity.
        if (entry == null) {
            return subnet;
        }
        subnet.setName(entry.getName());
        subnet.setDescription(entry.getDescription());
        subnet.setIpv4Data(entry.getIpv4Data());
        subnet.setVlanData(entry.getVlanData());
        // An existing members map is cleared and refilled in place, so holders of that map see the
        // new members; a null entry map nulls the target's, following SET_TO_NULL.
        if ( subnet.getMembers() != null ) {
            Map<UUID, IPv4AddressSection> map = entry.getMembers();
            if ( map != null ) {
                subnet.getMembers().clear();
                subnet.getMembers().putAll(map);
            }
            else {
                subnet.setMembers(null);
            }
        }
        else {
            // With no target map, a fresh LinkedHashMap copy is set, or nothing when entry has no
            // members either.
            Map<UUID, IPv4AddressSection> map = entry.getMembers();
            if ( map != null ) {
                subnet.setMembers(new LinkedHashMap<UUID, IPv4AddressSection>(map));
            }
        }
        return subnet;
    }

    @Override
    public SubnetDto toSubnetDto(Subnet subnet, Map<? extends String, Object> properties) {
        // Null only when both arguments are null; with properties alone, a DTO holding just those
        // properties results.
        if (subnet == null && properties == null) {
            return null;
        } else {
            SubnetDto subnetDto = new SubnetDto();
            if (subnet != null) {
                subnetDto.setVlanId(map(subnet.getVlanData()));
                subnetDto.setId(subnet.getId());
                subnetDto.setName(subnet.getName());
                subnetDto.setDescription(subnet.getDescription());
                subnetDto.setIpv4Data(map(subnet.getIpv4Data()));
                // A subnet with a null members map gets an empty map here, not null.
                subnetDto.setMembers(mapMembersDto(subnet.getMembers()));
            }
            // Properties are copied into a new ordered map; null properties stay null.
            subnetDto.setProperties(stringObjectMapToStringObjectMap(properties));
            return subnetDto;
        }
    }

    @Override
    public SubnetInfoDto toSubnetInfoDto(SubnetInfo subnetInfo) {
        if (subnetInfo == null) {
            return null;
        } else {
            SubnetInfoDto subnetInfoDto = new SubnetInfoDto();
            // Whole addresses use toString, while the host-range parts get range formatting in
            // rangeToRangeDto.
            subnetInfoDto.setNetworkAddress(toStringValue(subnetInfo.getNetworkAddress()));
            subnetInfoDto.setPrefix(subnetInfo.getPrefix());
            subnetInfoDto.setMask(toStringValue(subnetInfo.getMask()));
            subnetInfoDto.setBroadcastAddress(toStringValue(subnetInfo.getBroadcastAddress()));
            subnetInfoDto.setHostRange(rangeToRangeDto(subnetInfo.getHostRange()));
            return subnetInfoDto;
        }
    }

    @Override
    public Subnet toSubnet(SubnetDto subnet) {
        if (subnet == null) {
            return null;
        } else {
            Subnet subnet1 = new Subnet();
            // A VLAN id of 7 becomes new VlanData(7); a null id leaves vlanData null.
            subnet1.setVlanData(map(subnet.getVlanId()));
            subnet1.setIpv4Data(map(subnet.getIpv4Data()));
            subnet1.setId(subnet.getId());
            subnet1.setName(subnet.getName());
            subnet1.setDescription(subnet.getDescription());
            // mapMembers turns null members into an empty map, so each subnet built here is given
            // a members map.
            subnet1.setMembers(mapMembers(subnet.getMembers()));
            return subnet1;
        }
    }

    @Override
    public Subnet toSubnet(SubnetUpdateDto items) {
        if (items == null) {
            return null;
        } else {
            Subnet subnet = new Subnet();
            subnet.setVlanData(map(items.getVlanId()));
            subnet.setId(items.getId());
            subnet.setName(items.getName());
            subnet.setDescription(items.getDescription());
            subnet.setIpv4Data(map(items.getIpv4Data()));
            subnet.setMembers(mapMembers(items.getMembers()));
            return subnet;
        }
    }

    @Override
    public Subnet toSubnet(SubnetCreateDto createDto) {
        if (createDto == null) {
            return null;
        } else {
            // No id is set, so a create request cannot choose the subnet's id.
            Subnet subnet = new Subnet();
            subnet.setVlanData(map(createDto.getVlanId()));
            subnet.setName(createDto.getName());
            subnet.setDescription(createDto.getDescription());
            subnet.setIpv4Data(map(createDto.getIpv4Data()));
            subnet.setMembers(mapMembers(createDto.getMembers()));
            return subnet;
        }
    }

    @Override
    public IPv4DataDto map(IPv4Data subnet) {
        if (subnet == null) {
            return null;
        } else {
            // networkAddress is the address's toString, and info is recomputed from address and
            // prefix instead of copied.
            IPv4DataDto iPv4DataDto = IPv4DataDto.builder()
                    .networkAddress(toStringValue(subnet.getIpAddress()))
                    .info(toSubnetInfoDto(subnet))
                    .prefix(subnet.getPrefix())
                    .gateway(toGatewayDto(subnet.getGateway()))
                    .build();
            return iPv4DataDto;
        }
    }

    @Override
    public IPv4Data map(IPv4DataDto subnet) {
        if (subnet == null) {
            return null;
        } else {
            // networkAddress is parsed by map(String), the one-argument IpUtils.toIpAddress; the
            // DTO's info is replaced by one computed from address and prefix, and dnsServer stays
            // unset.
            IPv4Data iPv4Data = IPv4Data.builder()
                    .ipAddress(map(subnet.getNetworkAddress()))
                    .info(toSubnetInfo(subnet))
                    .prefix(subnet.getPrefix())
                    .gateway(toGateway(subnet.getGateway()))
                    .build();
            return iPv4Data;
        }
    }

    @Override
    public IPv4Data map(Ipv4DataModifyDto dto) {
        if (dto == null) {
            return null;
        } else {
            // Same conversion as for IPv4DataDto: address parsed by map(String), info computed
            // from address and prefix.
            IPv4Data iPv4Data = IPv4Data.builder()
                    .ipAddress(map(dto.getNetworkAddress()))
                    .info(toSubnetInfo(dto))
                    .prefix(dto.getPrefix())
                    .gateway(toGateway(dto.getGateway()))
                    .build();
            return iPv4Data;
        }
    }

    @Override
    public VlanDto toVlanDto(SubnetDto subnet) {
        if (subnet == null) {
            return null;
        } else {
            VlanDto.VlanDtoBuilder vlanDto = VlanDto.builder()
                    .id(subnet.getId())
                    .vlanId(subnet.getVlanId())
                    .name(subnet.getName())
                    .members(keySet(subnet.getMembers()));
            Map<String, Object> map = subnet.getProperties();
            if ( map != null ) {
                vlanDto.properties(new LinkedHashMap<String, Object>(map));
            }
            // Type is always APPLICATION, whatever the subnet.
            vlanDto.type(VlanType.APPLICATION);
            return vlanDto.build();
        }
    }

    @Override
    public GatewayDto toGatewayDto(Map.Entry<UUID, String> entry) {
        if (entry == null) {
            return null;
        } else {
            UUID id = null;
            String address = null;
            // The entry key becomes the gateway id and its value the address text, left unparsed.
            id = entry.getKey();
            address = entry.getValue();
            GatewayDto gatewayDto = new GatewayDto(id, address);
            return gatewayDto;
        }
    }

    @Override
    public GatewayDto toGatewayDto(IPv4Data.Gateway data) {
        if (data == null) {
            return null;
        } else {
            UUID id = null;
            String address = null;
            id = data.id();
            // The address section is rendered with IP_RANGE_STRING_OPTIONS; a null address gives a
            // null string.
            address = toSectionString(data.address());
            GatewayDto gatewayDto = new GatewayDto(id, address);
            return gatewayDto;
        }
    }

    @Override
    public IPv4Data.Gateway toGateway(GatewayDto value) {
        if (value == null) {
            return null;
        } else {
            UUID id = null;
            IPv4AddressSection address = null;
            id = value.id();
            // The address text is parsed by IpUtils.toHostSection through toIPv4AddressSection.
            address = toIPv4AddressSection(value.address());
            IPv4Data.Gateway gateway = new IPv4Data.Gateway(id, address);
            return gateway;
        }
    }

    /**
     * Carries networkAddress, prefix and gateway only, passing the same gateway DTO object along;
     * info is dropped.
     */
    protected Ipv4DataModifyDto iPv4DataDtoToIpv4DataModifyDto(IPv4DataDto iPv4DataDto) {
        if (iPv4DataDto == null) {
            return null;
        } else {
            Ipv4DataModifyDto.Ipv4DataModifyDtoBuilder ipv4DataModifyDto = Ipv4DataModifyDto.builder();
            ipv4DataModifyDto.networkAddress(iPv4DataDto.getNetworkAddress());
            ipv4DataModifyDto.prefix(iPv4DataDto.getPrefix());
            ipv4DataModifyDto.gateway(iPv4DataDto.getGateway());
            return ipv4DataModifyDto.build();
        }
    }

    protected Map<String, Object> stringObjectMapToStringObjectMap(Map<? extends String, Object> map) {
        if (map == null) {
            return null;
        } else {
            // Capacity avoids rehashing at the 0.75 load factor: 20 entries give (int)(20/0.75)+1
            // = 27, while 4 entries give 6, raised to the floor of 16; LinkedHashMap keeps the
            // source order.
            Map<String, Object> map1 = new LinkedHashMap<String, Object>(Math.max((int) (map.size() / .75f) + 1, 16));
            for (Map.Entry<? extends String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                map1.put(key, value);
            }
            return map1;
        }
    }

    protected SubnetInfoDto.RangeDto rangeToRangeDto(SubnetInfo.Range range) {
        if (range == null) {
            return null;
        } else {
            SubnetInfoDto.RangeDto.RangeDtoBuilder rangeDto = SubnetInfoDto.RangeDto.builder();
            // Network and host parts are sections shown as range text, lower and upper are full
            // addresses shown via toString, and count is copied as is.
            rangeDto.networkPart(toSectionString(range.getNetworkPart()));
            rangeDto.hostPart(toSectionString(range.getHostPart()));
            rangeDto.lower(toStringValue(range.getLower()));
            rangeDto.upper(toStringValue(range.getUpper()));
            rangeDto.count(range.getCount());
            return rangeDto.build();
        }
    }
}
