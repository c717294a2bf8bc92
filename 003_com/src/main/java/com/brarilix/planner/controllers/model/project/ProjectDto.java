/*
 * Holds a full project for the controllers: the base fields from BaseProjectDto plus a topology,
 * four layer DTOs and a string-keyed property map, stamped as version 3.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.controllers.model.image.ImageLayerDto;
import com.brarilix.planner.controllers.model.redundancy.RedundancyLayerDto;
import com.brarilix.planner.controllers.model.subnet.SubnetLayerDto;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
import com.brarilix.planner.template.cli.TemplateLayerDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class ProjectDto extends BaseProjectDto {

  private TopologyDto topology;
  private SubnetLayerDto subnetLayer;
  private RedundancyLayerDto redundancyLayer;
  private TemplateLayerDto templateLayer;
  private ImageLayerDto imageLayer;
  private Map<String, Object> properties;

  /**
   * Only this no-argument constructor stamps version 3; the all-arguments constructor sets just
   * the six fields declared here.
   */
  public ProjectDto() {
    this.version = 3;
  }

}
