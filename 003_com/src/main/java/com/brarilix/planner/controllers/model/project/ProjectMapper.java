/*
 * Declares MapStruct conversions between the domain Project and ProjectDto, with Spring supplying
 * the implementation and the five layer mappers it calls. One method copies only the base project
 * fields, one assembles a full DTO from a project plus separately supplied topology and layer
 * data, and one maps a DTO back to a bare Project.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.controllers.model.image.ImageMapper;
import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.model.base.image.ImageLayer;
import com.brarilix.planner.model.base.redundancy.RedundancyLayer;
import com.brarilix.planner.model.base.subnet.GatewaySettings;
import com.brarilix.planner.model.base.subnet.Ipv4Settings;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.topology.Project;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.template.cli.TemplateLayer;
import com.brarilix.planner.template.cli.model.TemplateLayerMapper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;

/**
 * The uses list supplies the mappers whose named methods the qualifiedByName entries below resolve
 * to.
 */
@Mapper(componentModel = "spring", uses = {
    TopologyMapper.class,
    SubnetMapper.class,
    RedundancyMapper.class,
    TemplateLayerMapper.class,
    ImageMapper.class})
public interface ProjectMapper {

  // Leaves every layer unset and skips topology edges and nodes, so the result holds the base
  // fields and a topology with neither.
  @Mapping(target = "subnetLayer", ignore = true)
  @Mapping(target = "redundancyLayer", ignore = true)
  @Mapping(target = "templateLayer", ignore = true)
  @Mapping(target = "imageLayer", ignore = true)
  @Mapping(target = "topology.edges", ignore = true)
  @Mapping(target = "topology.nodes", ignore = true)
  ProjectDto toProjectBaseDto(final Project src);

  // Each layer comes from its own argument through a named method, and topology is built from the
  // triple of topology, per-UUID IPv4 settings and per-UUID gateway sets. Id is pinned to the
  // project argument so only one of the six sources supplies it.
  @Mapping(target = "topology", source = "mapping", qualifiedByName = "toTopologyDtoWithProperties")
  @Mapping(target = "subnetLayer", source = "subnetLayer", qualifiedByName = "mapSubnetLayerDto")
  @Mapping(target = "redundancyLayer", source = "redundancyLayer", qualifiedByName = "toRedundancyLayerDto")
  @Mapping(target = "templateLayer", source = "templateLayer", qualifiedByName = "toTemplateLayerDto")
  @Mapping(target = "imageLayer", source = "imageLayer", qualifiedByName = "toImageLayerDto")
  @Mapping(target = "id", source = "project.id")
  ProjectDto toProjectDto(final Project project,
                          final Triple<Topology, Map<UUID, Ipv4Settings>, Map<UUID, Set<GatewaySettings>>> mapping,
                          final Pair<SubnetLayer, Map<UUID, Map<String, Object>>> subnetLayer,
                          final RedundancyLayer redundancyLayer,
                          final TemplateLayer templateLayer,
                          final ImageLayer imageLayer);

  // Copies id only when the DTO's id is non-null, so a DTO without an id keeps whatever id a new
  // Project starts with.
  @Mapping(target = "id", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
  Project toProject(final ProjectDto src);
}
