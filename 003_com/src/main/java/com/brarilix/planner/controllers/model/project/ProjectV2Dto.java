/*
 * Matches ProjectV1Dto except that its topology is a TopologyDto; it keeps the VLAN layer and
 * SubnetLayerV1Dto and lacks the image layer and property map of ProjectDto.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.controllers.model.redundancy.RedundancyLayerDto;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetLayerV1Dto;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
import com.brarilix.planner.controllers.model.vlan.VlanLayerDto;
import com.brarilix.planner.template.cli.TemplateLayerDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
public class ProjectV2Dto extends BaseProjectDto {

  private TopologyDto topology;
  private VlanLayerDto vlanLayer;
  private SubnetLayerV1Dto subnetLayer;
  private RedundancyLayerDto redundancyLayer;
  private TemplateLayerDto templateLayer;

  /**
   * Sets version 2 so a new instance reports this shape.
   */
  public ProjectV2Dto() {
    this.version = 2;
  }

}
