/*
 * Holds a version 1 project: the BaseProjectDto fields plus a TopologyV1Dto topology, a VLAN
 * layer, a SubnetLayerV1Dto subnet layer, a redundancy layer and a template layer, with no image
 * layer or property map.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.controllers.model.redundancy.RedundancyLayerDto;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetLayerV1Dto;
import com.brarilix.planner.controllers.model.topology.TopologyV1Dto;
import com.brarilix.planner.controllers.model.vlan.VlanLayerDto;
import com.brarilix.planner.template.cli.TemplateLayerDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
public class ProjectV1Dto extends BaseProjectDto {

  private TopologyV1Dto topology;
  private VlanLayerDto vlanLayer;
  private SubnetLayerV1Dto subnetLayer;
  private RedundancyLayerDto redundancyLayer;
  private TemplateLayerDto templateLayer;

  /**
   * Sets version 1 so a new instance reports this shape.
   */
  public ProjectV1Dto() {
    this.version = 1;
  }

}
