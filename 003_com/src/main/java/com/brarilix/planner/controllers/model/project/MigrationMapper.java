/*
 * Declares the MapStruct steps that upgrade saved projects from version one to version two, and
 * then to the current project DTO. It also declares the pieces that convert devices and subnets
 * between the old and new shapes, in both directions. Nested types are handed to the listed
 * topology, subnet, redundancy, template and image mappers. No version field is copied, so the
 * results carry no version from their source.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.controllers.model.image.ImageMapper;
import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.controllers.model.subnet.GatewayDto;
import com.brarilix.planner.controllers.model.subnet.IPv4DataDto;
import com.brarilix.planner.controllers.model.subnet.SubnetDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetV1Dto;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.DeviceV1Dto;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.template.cli.model.TemplateLayerMapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring", uses = {
        TopologyMapper.class,
        SubnetMapper.class,
        RedundancyMapper.class,
        TemplateLayerMapper.class,
        ImageMapper.class
})
public interface MigrationMapper {
    @Mapping(target = "version", ignore = true)
    ProjectV2Dto toProjectV2Dto(ProjectV1Dto dto);

    // The current form gets no image layer and no subnet layer from a version-two project.
    @Mapping(target = "imageLayer", expression = "java(null)")
    @Mapping(target = "subnetLayer", ignore = true)
    @Mapping(target = "version", ignore = true)
    ProjectDto toProjectDto(ProjectV2Dto dto);

    @Mapping(target = "description", ignore = true)
    @Mapping(target = "image", ignore = true)
    DeviceDto map(DeviceV1Dto dto);

    // IPv4 data comes from the separately built argument. The VLAN id parameter is declared but
    // not mapped.
    @Mapping(target = "vlanId", ignore = true)
    SubnetDto map (SubnetV1Dto dto, IPv4DataDto ipv4Data, Integer vlanId);

    @Mapping(target = "networkAddress", source = "subnet.ipAddress")
    @Mapping(target = "gateway", source = "gateway")
    IPv4DataDto toBaseSubnetDto(SubnetV1Dto subnet, GatewayDto gateway);

    // Reverse direction: flattens the nested IPv4 data back into the old info, address and prefix
    // fields, and adds the gateway and DNS strings.
    @Mapping(target = "info", source = "dto.ipv4Data.info")
    @Mapping(target = "ipAddress", source = "dto.ipv4Data.networkAddress")
    @Mapping(target = "prefix", source = "dto.ipv4Data.prefix")
    SubnetV1Dto map(SubnetDto dto, String defaultGateway, String dnsServer);
}
