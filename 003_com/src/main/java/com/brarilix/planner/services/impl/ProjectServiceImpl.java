/*
 * Holds the current Project in memory and restores every layer service to an empty state on reset.
 * The project is a single field: setProject replaces it, and findDefaultProject returns that same
 * instance, so callers see later changes made to it.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.model.base.image.ImageLayer;
import com.brarilix.planner.model.base.redundancy.RedundancyLayer;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.topology.Project;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.model.base.vlan.VlanLayer;
import com.brarilix.planner.services.ImageService;
import com.brarilix.planner.services.ProjectService;
import com.brarilix.planner.services.RedundancyService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.planner.services.VlanService;
import com.brarilix.planner.template.cli.TemplateLayer;

import java.util.ArrayList;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectServiceImpl implements ProjectService {
	
	/**
	 * Starts as an empty Project, so findDefaultProject has a value before any setProject call.
	 */
	private Project project = new Project();
	
	@Autowired
	private VlanService vlanService;
	
	@Autowired
	private TopologyService topoService;
	
	@Autowired
	private SubnetService subnetService;
	
	@Autowired
	private RedundancyService redundancyService;
	
	@Autowired
	private TemplateLayer templateLayerService;
	
	@Autowired
	private ImageService imageService;

	@Override
	public Project findDefaultProject() {
		return project;
	}

	@Override
	public void setProject(Project project) {
		this.project = project;

	}

	@Override
	public void resetProject() {
		
		// One Topology is created and shared by every layer built here, so after a reset all
		// layers and the topology service refer to the same instance.
		Topology topology = new Topology();
		VlanLayer vlanLayer= new VlanLayer(topology);
		SubnetLayer subnetLayer = new SubnetLayer(topology);
		RedundancyLayer redundancyLayer = new RedundancyLayer(topology);
		TemplateLayer templateLayer = new TemplateLayer(new ArrayList<>(),new ArrayList<>(),new ArrayList<>());
		ImageLayer imageLayer = new ImageLayer();
		
		this.project = new Project();
		
		topoService.setDefaultTopology(topology);
		vlanService.setDefaultVlanLayer(vlanLayer);
		// Subnet properties are reset to an empty map together with the subnet layer.
		subnetService.setDefaultSubnetLayer(subnetLayer ,Collections.emptyMap());
		redundancyService.setDefaultRedundancyLayer(redundancyLayer);
		templateLayerService.setDefaultTemplateLayer(templateLayer);
		imageService.setDefaultImageLayer(imageLayer);
	}

}
