/*
 * Implements ProjectMapper by copying fields and delegating to the injected layer mappers.
 * toProjectBaseDto and toProject move only id, version, date and unsupported features.
 * toProjectDto also adds each layer through its mapper and turns the redundancy layer's UUID-keyed
 * properties into the DTO's string-keyed map. No state is kept beyond the injected mappers.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.controllers.model.image.ImageMapper;
import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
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

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectMapperImpl implements ProjectMapper {

  /**
   * The five mapper fields are filled by Spring field injection; an instance made with plain new
   * leaves them null, and toProjectDto then throws on its first delegate call.
   */
  @Autowired
  private TopologyMapper topologyMapper;
  @Autowired
  private SubnetMapper subnetMapper;
  @Autowired
  private RedundancyMapper redundancyMapper;
  @Autowired
  private TemplateLayerMapper templateLayerMapper;
  @Autowired
  private ImageMapper imageMapper;

  @Override
  public ProjectDto toProjectBaseDto(Project project) {
    if ( project == null ) {
      return null;
    }

    ProjectDto projectDto = new ProjectDto();

    projectDto.setId( project.getId() );
    // Overwrites the version 3 stamped by the ProjectDto constructor with the project's own
    // version.
    projectDto.setVersion( project.getVersion() );
    projectDto.setDate( project.getDate() );
    projectDto.setUnsupportedFeatures( project.getUnsupportedFeatures() );
    projectDto.setTopology( projectToTopologyDto( project ) );

    return projectDto;
  }

  @Override
  public ProjectDto toProjectDto(Project project, Triple<Topology, Map<UUID, Ipv4Settings>, Map<UUID, Set<GatewaySettings>>> mapping, Pair<SubnetLayer, Map<UUID, Map<String, Object>>> subnetLayer, RedundancyLayer redundancyLayer, TemplateLayer templateLayer, ImageLayer imageLayer) {
    // Returns null only when all six arguments are null; any single non-null argument yields a
    // DTO, with the other parts left unset or to the delegates.
    if ( project == null && mapping == null && subnetLayer == null && redundancyLayer == null && templateLayer == null && imageLayer == null ) {
      return null;
    }

    ProjectDto projectDto = new ProjectDto();

    if ( project != null ) {
      projectDto.setId( project.getId() );
      projectDto.setVersion( project.getVersion() );
      projectDto.setDate( project.getDate() );
      projectDto.setUnsupportedFeatures( project.getUnsupportedFeatures() );
    }
    if ( redundancyLayer != null ) {
      projectDto.setRedundancyLayer( redundancyMapper.toRedundancyLayerDto( redundancyLayer ) );
      // The property map comes from the redundancy layer, not from the subnet pair, and is set
      // only when a redundancy layer is given.
      projectDto.setProperties( uUIDMapMapToStringObjectMap( redundancyLayer.getProperties() ) );
    }
    // These four delegates run even for a null argument, so a missing part holds whatever each
    // mapper returns for null.
    projectDto.setTopology( topologyMapper.toTopologyDtoWithProperties( mapping ) );
    projectDto.setSubnetLayer( subnetMapper.mapSubnetLayerDto( subnetLayer ) );
    projectDto.setTemplateLayer( templateLayerMapper.toTemplateLayerDto( templateLayer ) );
    projectDto.setImageLayer( imageMapper.toImageLayerDto( imageLayer ) );

    return projectDto;
  }

  @Override
  public Project toProject(ProjectDto project) {
    if ( project == null ) {
      return null;
    }

    Project project1 = new Project();

    if ( project.getId() != null ) {
      project1.setId( project.getId() );
    }
    project1.setVersion( project.getVersion() );
    project1.setDate( project.getDate() );
    // Layers are not mapped back; the returned Project carries only the four base fields.
    project1.setUnsupportedFeatures( project.getUnsupportedFeatures() );

    return project1;
  }

  /**
   * Returns an empty TopologyDto for any non-null project, since edges and nodes are excluded from
   * mapping.
   */
  protected TopologyDto projectToTopologyDto(Project project) {
    if ( project == null ) {
      return null;
    }

    TopologyDto topologyDto = new TopologyDto();

    return topologyDto;
  }

  protected Map<String, Object> uUIDMapMapToStringObjectMap(Map<UUID, Map<String, Object>> map) {
    if ( map == null ) {
      return null;
    }

    // Sized to avoid rehashing at the 0.75 load factor: 20 entries give 20 / 0.75 = 26.67, cast to
    // 26, plus 1 is 27, above the floor of 16.
    Map<String, Object> map1 = new LinkedHashMap<String, Object>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
    for ( java.util.Map.Entry<UUID, Map<String, Object>> entry : map.entrySet() ) {
      // A null key would throw NullPointerException here, and each inner map is stored as the same
      // object, not copied.
      String key = entry.getKey().toString();
      Object value = entry.getValue();
      map1.put( key, value );
    }

    return map1;
  }
}
