/*
 * Spring component implementing the migration mappings by copying fields one by one. Each public
 * method returns null when all of its inputs are null; otherwise it fills a fresh target. For the
 * map and set fields of devices, subnets and topologies, it makes new ordered containers that hold
 * the same elements. Topology and system data go through protected helpers. The reverse subnet
 * mapping reads nested IPv4 fields through private getters that check for null.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.controllers.model.subnet.GatewayDto;
import com.brarilix.planner.controllers.model.subnet.IPv4DataDto;
import com.brarilix.planner.controllers.model.subnet.SubnetDto;
import com.brarilix.planner.controllers.model.subnet.SubnetInfoDto;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetV1Dto;
import com.brarilix.planner.controllers.model.topology.ConnectionDto;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.DeviceV1Dto;
import com.brarilix.planner.controllers.model.topology.GroupDto;
import com.brarilix.planner.controllers.model.topology.SysDto;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
import com.brarilix.planner.controllers.model.topology.TopologyV1Dto;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class MigrationMapperImpl implements MigrationMapper {

    @Override
    public ProjectV2Dto toProjectV2Dto(ProjectV1Dto dto) {
        if ( dto == null ) {
            return null;
        }

        ProjectV2Dto projectV2Dto = new ProjectV2Dto();

        projectV2Dto.setId( dto.getId() );
        projectV2Dto.setDate( dto.getDate() );
        projectV2Dto.setUnsupportedFeatures( dto.getUnsupportedFeatures() );
        projectV2Dto.setUnsupportedConfiguration( dto.getUnsupportedConfiguration() );
        // Only the topology is converted, because its device nodes change shape. The VLAN, subnet,
        // redundancy and template layers are passed on unconverted.
        projectV2Dto.setTopology( topologyV1DtoToTopologyDto( dto.getTopology() ) );
        projectV2Dto.setVlanLayer( dto.getVlanLayer() );
        projectV2Dto.setSubnetLayer( dto.getSubnetLayer() );
        projectV2Dto.setRedundancyLayer( dto.getRedundancyLayer() );
        projectV2Dto.setTemplateLayer( dto.getTemplateLayer() );

        return projectV2Dto;
    }

    @Override
    public ProjectDto toProjectDto(ProjectV2Dto dto) {
        if ( dto == null ) {
            return null;
        }

        ProjectDto projectDto = new ProjectDto();

        projectDto.setId( dto.getId() );
        projectDto.setDate( dto.getDate() );
        projectDto.setUnsupportedFeatures( dto.getUnsupportedFeatures() );
        projectDto.setUnsupportedConfiguration( dto.getUnsupportedConfiguration() );
        // The topology is already in the current shape, so it is passed on unconverted. No subnet
        // layer, VLAN layer or version is set.
        projectDto.setTopology( dto.getTopology() );
        projectDto.setRedundancyLayer( dto.getRedundancyLayer() );
        projectDto.setTemplateLayer( dto.getTemplateLayer() );
        // Set explicitly to null, so the current form starts without images.
        projectDto.setImageLayer(  null );

        return projectDto;
    }

    @Override
    public DeviceDto map(DeviceV1Dto dto) {
        if ( dto == null ) {
            return null;
        }

        // Description and image are never set, so they keep whatever the builder gives by default.
        DeviceDto.DeviceDtoBuilder deviceDto = DeviceDto.builder();

        deviceDto.id( dto.getId() );
        deviceDto.name( dto.getName() );
        deviceDto.type( dto.getType() );
        deviceDto.system( sysDtoToSysDto( dto.getSystem() ) );
        deviceDto.ipv4( dto.getIpv4() );
        deviceDto.ipv6( dto.getIpv6() );
        // A new LinkedHashMap keeps the source's iteration order and lets the two maps change
        // independently. A null source leaves properties unset.
        Map<String, Object> map = dto.getProperties();
        if ( map != null ) {
            deviceDto.properties( new LinkedHashMap<String, Object>( map ) );
        }

        return deviceDto.build();
    }

    @Override
    public SubnetDto map(SubnetV1Dto dto, IPv4DataDto ipv4Data, Integer vlanId) {
        // Returns null only when all three inputs are null. An IPv4 data object given alone still
        // yields a subnet that holds just that data.
        if ( dto == null && ipv4Data == null && vlanId == null ) {
            return null;
        }

        SubnetDto subnetDto = new SubnetDto();

        if ( dto != null ) {
            subnetDto.setId( dto.getId() );
            subnetDto.setName( dto.getName() );

            Map<UUID, String> map = dto.getMembers();
            if ( map != null ) {
                subnetDto.setMembers( new LinkedHashMap<UUID, String>( map ) );
            }
            Map<String, Object> map1 = dto.getProperties();
            if ( map1 != null ) {
                subnetDto.setProperties( new LinkedHashMap<String, Object>( map1 ) );
            }
        }
        // Set even when dto is null. vlanId is never read, so the VLAN id stays unset.
        subnetDto.setIpv4Data( ipv4Data );

        return subnetDto;
    }

    @Override
    public IPv4DataDto toBaseSubnetDto(SubnetV1Dto subnet, GatewayDto gateway) {
        if ( subnet == null && gateway == null ) {
            return null;
        }

        IPv4DataDto.IPv4DataDtoBuilder iPv4DataDto = IPv4DataDto.builder();

        // The old flat ipAddress becomes networkAddress, while prefix and info keep their names.
        // The gateway is attached whether or not subnet is null.
        if ( subnet != null ) {
            iPv4DataDto.networkAddress( subnet.getIpAddress() );
            iPv4DataDto.prefix( subnet.getPrefix() );
            iPv4DataDto.info( subnet.getInfo() );
        }
        iPv4DataDto.gateway( gateway );

        return iPv4DataDto.build();
    }

    @Override
    public SubnetV1Dto map(SubnetDto dto, String defaultGateway, String dnsServer) {
        if ( dto == null && defaultGateway == null && dnsServer == null ) {
            return null;
        }

        SubnetV1Dto subnetV1Dto = new SubnetV1Dto();

        // Nested IPv4 fields are read through helpers that check for null. If the subnet has no
        // IPv4 data, info and address become null and the prefix becomes 0.
        if ( dto != null ) {
            subnetV1Dto.setInfo( dtoIpv4DataInfo( dto ) );
            subnetV1Dto.setIpAddress( dtoIpv4DataNetworkAddress( dto ) );
            subnetV1Dto.setPrefix( dtoIpv4DataPrefix( dto ) );
            subnetV1Dto.setName( dto.getName() );

            Map<UUID, String> map = dto.getMembers();
            if ( map != null ) {
                subnetV1Dto.setMembers( new LinkedHashMap<UUID, String>( map ) );
            }
            Map<String, Object> map1 = dto.getProperties();
            if ( map1 != null ) {
                subnetV1Dto.setProperties( new LinkedHashMap<String, Object>( map1 ) );
            }
            subnetV1Dto.setId( dto.getId() );
        }
        // Gateway and DNS come only from the arguments, so they are set even when dto is null.
        subnetV1Dto.setDefaultGateway( defaultGateway );
        subnetV1Dto.setDnsServer( dnsServer );

        return subnetV1Dto;
    }

    protected Set<DeviceDto> deviceV1DtoSetToDeviceDtoSet(Set<DeviceV1Dto> set) {
        if ( set == null ) {
            return null;
        }

        // Sized so every device fits without resizing at the 0.75 load factor, and never below 16.
        // For 30 devices, 30 / 0.75 gives 40, plus 1 gives a capacity of 41.
        Set<DeviceDto> set1 = new LinkedHashSet<DeviceDto>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( DeviceV1Dto deviceV1Dto : set ) {
            // A null device maps to null, so a null entry stays a null entry. Insertion follows
            // the source's iteration order.
            set1.add( map( deviceV1Dto ) );
        }

        return set1;
    }

    protected TopologyDto topologyV1DtoToTopologyDto(TopologyV1Dto topologyV1Dto) {
        if ( topologyV1Dto == null ) {
            return null;
        }

        TopologyDto topologyDto = new TopologyDto();

        topologyDto.setId( topologyV1Dto.getId() );
        // Nodes change from version-one devices to current ones, while edges and groups are copied
        // into new sets holding the same elements.
        topologyDto.setNodes( deviceV1DtoSetToDeviceDtoSet( topologyV1Dto.getNodes() ) );
        Set<ConnectionDto> set = topologyV1Dto.getEdges();
        if ( set != null ) {
            topologyDto.setEdges( new LinkedHashSet<ConnectionDto>( set ) );
        }
        Set<GroupDto> set1 = topologyV1Dto.getGroups();
        if ( set1 != null ) {
            topologyDto.setGroups( new LinkedHashSet<GroupDto>( set1 ) );
        }
        Map<String, Object> map = topologyV1Dto.getProperties();
        if ( map != null ) {
            topologyDto.setProperties( new LinkedHashMap<String, Object>( map ) );
        }

        return topologyDto;
    }

    /**
     * Converts the topology-level system record into the device's nested type, copying name,
     * contact and location.
     */
    protected DeviceDto.SysDto sysDtoToSysDto(SysDto sysDto) {
        if ( sysDto == null ) {
            return null;
        }

        DeviceDto.SysDto sysDto1 = new DeviceDto.SysDto();

        sysDto1.setName( sysDto.getName() );
        sysDto1.setContact( sysDto.getContact() );
        sysDto1.setLocation( sysDto.getLocation() );

        return sysDto1;
    }

    /**
     * Walks from the subnet to its IPv4 data and then to the info. It returns null at the first
     * missing link instead of throwing.
     */
    private SubnetInfoDto dtoIpv4DataInfo(SubnetDto subnetDto) {
        if ( subnetDto == null ) {
            return null;
        }
        IPv4DataDto ipv4Data = subnetDto.getIpv4Data();
        if ( ipv4Data == null ) {
            return null;
        }
        SubnetInfoDto info = ipv4Data.getInfo();
        if ( info == null ) {
            return null;
        }
        return info;
    }

    /**
     * Same null-safe walk, ending at the network address.
     */
    private String dtoIpv4DataNetworkAddress(SubnetDto subnetDto) {
        if ( subnetDto == null ) {
            return null;
        }
        IPv4DataDto ipv4Data = subnetDto.getIpv4Data();
        if ( ipv4Data == null ) {
            return null;
        }
        String networkAddress = ipv4Data.getNetworkAddress();
        if ( networkAddress == null ) {
            return null;
        }
        return networkAddress;
    }

    /**
     * Returns 0 rather than null when the subnet or its IPv4 data is missing, because the prefix
     * is a primitive int.
     */
    private int dtoIpv4DataPrefix(SubnetDto subnetDto) {
        if ( subnetDto == null ) {
            return 0;
        }
        IPv4DataDto ipv4Data = subnetDto.getIpv4Data();
        if ( ipv4Data == null ) {
            return 0;
        }
        int prefix = ipv4Data.getPrefix();
        return prefix;
    }
}
