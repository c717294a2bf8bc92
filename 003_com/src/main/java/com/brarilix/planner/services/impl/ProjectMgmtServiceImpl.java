/*
 * Converts between the ProjectDto exchanged with callers and the per-layer state held by other
 * services. getProject reads the project, topology, subnet, redundancy, template and image state
 * and maps it into one DTO. setProject does the reverse: it maps the DTO topology first and passes
 * it to the subnet and redundancy mappers. Feature checks through abilityService decide which
 * optional layers are read or written. resetProject clears state through ProjectService and then
 * reads it back, and read passes a BaseProjectDto to the migration service.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.image.ImageMapper;
import com.brarilix.planner.controllers.model.project.BaseProjectDto;
import com.brarilix.planner.controllers.model.project.ProjectDto;
import com.brarilix.planner.controllers.model.project.ProjectMapper;
import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.controllers.model.subnet.SubnetDto;
import com.brarilix.planner.controllers.model.subnet.SubnetLayerDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.controllers.model.vlan.VlanMapper;
import com.brarilix.planner.model.base.image.ImageLayer;
import com.brarilix.planner.model.base.redundancy.RedundancyLayer;
import com.brarilix.planner.model.base.subnet.SubnetLayer;
import com.brarilix.planner.model.base.topology.Project;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.services.AbilityService;
import com.brarilix.planner.services.ImageService;
import com.brarilix.planner.services.ProjectMgmtService;
import com.brarilix.planner.services.ProjectService;
import com.brarilix.planner.services.RedundancyService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.planner.services.VlanService;
import com.brarilix.planner.template.cli.TemplateLayer;
import com.brarilix.planner.template.cli.model.TemplateLayerMapper;
import com.brarilix.suite.BrarilixBackendModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectMgmtServiceImpl implements ProjectMgmtService {

	@Autowired
	private ProjectService projectService;

	@Autowired
	private TopologyService topoService;

	@Autowired
	private VlanService vlanService;

	@Autowired
	private TopologyMapper topoMapper;

	@Autowired
	private ProjectMapper projectMapper;

	@Autowired
	private VlanMapper vlanMapper;

	@Autowired
	private AbilityService abilityService;

	@Autowired
	private SubnetMapper subnetMapper;

	@Autowired
	private SubnetService subnetService;

	@Autowired
	private MigrationService migrationService;

	@Autowired
	private RedundancyMapper redundancyMapper;

	@Autowired
	private RedundancyService redundancyService;

	@Autowired
	private TemplateLayer templateLayerService;

	@Autowired
	private TemplateLayerMapper templateLayerMapper;

	@Autowired
	private ImageService imageService;

	@Autowired
	private ImageMapper imageMapper;

	@Override
	public ProjectDto getProject() {
		Project project = projectService.findDefaultProject();
		Optional<Topology> oTopology = topoService.getDefaultTopology();
		// Without a default topology, every part except the project is passed as null, so the DTO
		// carries no layer data, not even the image layer.
		if (oTopology.isPresent()) {
			return projectMapper.toProjectDto(project, Triple.of(oTopology.get(),
					subnetService.getMemberToIpv4Settings(), subnetService.getGatewaySettings()),
					Pair.of(subnetService.getDefaultSubnetLayer(), subnetService.getProperties()),
					(abilityService.hasFeature(BrarilixBackendModule.REDUNDANCY))
							? redundancyService.getRedundancyLayer()
							: null,
					(abilityService.hasFeature(BrarilixBackendModule.TEMPLATE))
							? templateLayerService.getTemplateLayer()
							: null,
					imageService.getImageLayer());

		}

		return projectMapper.toProjectDto(project, null, null, null, null, null);

	}

	/**
	 * Returns true when the DTO carries data for a feature that is not enabled. Redundancy and
	 * subnet count only with at least one ring or subnet, while any non-null template layer
	 * counts, even an empty one. Example: a DTO with two rings and REDUNDANCY disabled gives true;
	 * the same DTO with no rings gives false.
	 */
	private boolean conainsAdditionalFeatures(ProjectDto projectDto) {
		boolean hasRedundancy = projectDto.getRedundancyLayer() != null
				&& !projectDto.getRedundancyLayer().getRings().isEmpty();
		boolean hasTemplates = projectDto.getTemplateLayer() != null;
		boolean hasSubnet = projectDto.getSubnetLayer() != null && !projectDto.getSubnetLayer().getSubnets().isEmpty();

		return (hasRedundancy && !abilityService.hasFeature(BrarilixBackendModule.REDUNDANCY))
				|| (hasTemplates && !abilityService.hasFeature(BrarilixBackendModule.TEMPLATE))
				|| (hasSubnet && !abilityService.hasFeature(BrarilixBackendModule.SUBNET));

	}

	@Override
	public void setProject(ProjectDto projectDto) {
		projectService.setProject(projectMapper.toProject(projectDto));

		// The topology is converted and stored first because the subnet and redundancy mappers
		// below, and their empty fallbacks, are built against this same instance.
		Topology topology = topoMapper.toTopology(projectDto.getTopology());
		topoService.setDefaultTopology(topology);

		if (abilityService.hasFeature(BrarilixBackendModule.SUBNET)) {

			// A missing subnet layer yields a new SubnetLayer on the topology and, in the next
			// step, an empty properties map.
			SubnetLayer subnetLayer = Optional.ofNullable(projectDto.getSubnetLayer())
					.map(subnet -> subnetMapper.toSubnetLayer(subnet, topology)).orElse(new SubnetLayer(topology));
			// Maps each subnet id to its properties, using an empty map when they are null;
			// Collectors.toMap throws IllegalStateException if two subnets share an id.
			Map<UUID, Map<String, Object>> properties = Optional.ofNullable(projectDto.getSubnetLayer())
					.stream().map(SubnetLayerDto::getSubnets)
					.flatMap(Collection::stream).collect(Collectors.toMap(SubnetDto::getId,
							v -> Optional.ofNullable(v.getProperties()).orElseGet(HashMap::new)));

			subnetService.setDefaultSubnetLayer(subnetLayer, properties);
		}

		if (abilityService.hasFeature(BrarilixBackendModule.REDUNDANCY)) {
			// A null result from the mapper falls back to an empty redundancy layer on the current
			// topology.
			RedundancyLayer redundancyLayer = Optional
					.ofNullable(redundancyMapper.toRedundancyLayer(projectDto.getRedundancyLayer(), topology))
					.orElseGet(() -> new RedundancyLayer(topology));
			redundancyService.setDefaultRedundancyLayer(redundancyLayer);
		}

		if (abilityService.hasFeature(BrarilixBackendModule.TEMPLATE)) {
			// A null mapping falls back to a template layer with three empty lists, the same empty
			// form ProjectServiceImpl.resetProject installs.
			TemplateLayer templateLayer = Optional
					.ofNullable(templateLayerMapper.toTemplateLayer(projectDto.getTemplateLayer())).orElseGet(
							() -> new TemplateLayer(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
			templateLayerService.setDefaultTemplateLayer(templateLayer);
		}

		// The image layer is written whatever features are enabled.
		ImageLayer imageLayer = Optional.ofNullable(imageMapper.toImageLayer(projectDto.getImageLayer()))
				.orElseGet(ImageLayer::new);

		imageService.setDefaultImageLayer(imageLayer);

	}

	@Override
	public boolean checkProjectFeatures(ProjectDto projectDto) {
		return conainsAdditionalFeatures(projectDto);
	}

	@Override
	public ProjectDto resetProject() {
		// The returned DTO is rebuilt from the empty layers the reset has just installed.
		projectService.resetProject();
		return getProject();
	}

	@Override
	public ProjectDto read(BaseProjectDto baseProjectDto) {
		return migrationService.migrate(baseProjectDto);
	}
}
