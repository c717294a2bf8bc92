/*
 * Keeps CLI templates and per-device custom CLI details in two insertion-ordered maps on the
 * service instance, and maps between stored entities and DTOs on every read and write. Create and
 * update reject a template equal to another stored one. Delete first asks TemplateStackService
 * whether a stack still uses the template. A custom CLI is stored only when
 * TopologyService.containsDevices returns an empty set for its id. setDefaultTemplatesAndCustomCli
 * swaps both maps for new ones built from the given DTOs.
 */
package com.brarilix.planner.template.cli;

import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.planner.template.cli.model.CliDetail;
import com.brarilix.planner.template.cli.model.CliDetailDto;
import com.brarilix.planner.template.cli.model.CliDetailMapper;
import com.brarilix.planner.template.cli.model.Template;
import com.brarilix.planner.template.cli.model.TemplateDto;
import com.brarilix.planner.template.cli.model.TemplateMapper;
import com.brarilix.planner.template.cli.model.TemplateType;
import com.brarilix.planner.template.cli.model.TemplateTypeDto;
import com.brarilix.planner.template.cli.model.TemplateTypeMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CliTemplateServiceImpl implements CliTemplateService {

	@Autowired
	private TemplateStackService templateStackService;

	@Autowired
	private TopologyService topo;

	private TemplateTypeMapper typeMapper;

	private TemplateMapper templateMapper;

	private CliDetailMapper cliDetailMapper;

	private static final String UNIQUE_NAME_CONSTRAINT = "template.unique-name-constraint";

	private static final String CONSTRAINT_VIOLATION = "constraint-violation";

	private static final String DEPENDENCY_CONSTRAINT_VIOLATION = "template.dependency-violation";

	private static final String TEMPLATE_USED_IN_STACK = "template.used-in-stack";

	private static final String DEVICE_UNKNOWN = "custom-cli.device";

	private static final String DEVICE_UNKNOWN_MSG = "Device does not exists for which custom cli was tried to be added";

	/**
	 * Keyed by template id; LinkedHashMap keeps insertion order for getAllTemplates, and replace
	 * keeps an entry's position.
	 */
	private Map<UUID, Template> templates = new LinkedHashMap<>();
	/**
	 * Keyed by the DTO id, which updateCustomCliOfDevice checks as a device id against the
	 * topology.
	 */
	private Map<UUID, CliDetail> customCliOfDevice = new LinkedHashMap<>();

	@Autowired
	public void setTypeMapper(TemplateTypeMapper typeMapper) {
		this.typeMapper = typeMapper;
	}

	@Autowired
	public void setTemplateMapper(TemplateMapper templateMapper) {
		this.templateMapper = templateMapper;
	}

	@Autowired
	public void setCliDetailMapper(CliDetailMapper cliDetailMapper) {
		this.cliDetailMapper = cliDetailMapper;
	}

	
	@Override
	public List<TemplateTypeDto> getTemplateTypes() {
		// Yields one DTO per enum constant, in declaration order.
		return Arrays.stream(TemplateType.values())
				.map(typeMapper::toTemplateTypeDto)
				.toList();
	}

	@Override
	public Optional<TemplateDto> createTemplate(TemplateDto templateDto) {
		Template template = templateMapper.toTemplate(templateDto);
		// Uniqueness is decided by Template.equals against every stored value, checked before an
		// id is assigned.
		if (templates.containsValue(template))
			throw new ConstraintViolation(template,
					"",
					null,
					CONSTRAINT_VIOLATION,
					UNIQUE_NAME_CONSTRAINT);
		// A caller-supplied id is kept; if it is already a key, put below overwrites that entry.
		initTemplate(template);
		templates.put(template.getId(), template);
		return Optional.of(templateMapper.toTemplateDto(template));
	}

	private void initTemplate(Template template) {
		if (template.getId() == null)
			template.setId(UUID.randomUUID());
	}

	@Override
	public Collection<TemplateDto> getAllTemplates() {
		return templates.values()
				.stream()
				.map(templateMapper::toTemplateDto)
				.toList();
	}

	@Override
	public Optional<TemplateDto> getTemplateById(UUID id) {
		Template template = templates.get(id);
		if (template == null)
			return Optional.empty();
		return Optional.of(templateMapper.toTemplateDto(template));
	}

	@Override
	public Optional<TemplateDto> updateTemplate(TemplateDto templateDto) {
		// An unknown id stores nothing and returns empty.
		if (!templates.containsKey(templateDto.getId()))
			return Optional.empty();
		updateTemplateProps(templateDto);
		// Returns the caller's DTO as given, not a copy mapped back from the stored entity.
		return Optional.of(templateDto);
	}

	private void updateTemplateProps(TemplateDto templateDto) {
		final Template newTemplate = templateMapper.toTemplate(templateDto);
		// Finds the first stored template equal to the new one; if that is the entry being updated
		// (same id), the update passes.
		Optional<Template> existingTemplate = templates.values().stream()
				.filter(newTemplate::equals)
				.findFirst();
		existingTemplate.ifPresent((t) -> {
			if (!t.getId().equals(newTemplate.getId()))
				throw new ConstraintViolation(templateDto,
						"",
						null,
						CONSTRAINT_VIOLATION,
						UNIQUE_NAME_CONSTRAINT);
		});
		// replace only acts on an existing key, which updateTemplate has already checked.
		templates.replace(newTemplate.getId(), newTemplate);
	}

	@Override
	public Optional<UUID> deleteTemplate(UUID id) {
		// The stack check runs before the existence check, so a template in use throws rather than
		// returning empty.
		if (templateStackService.isUsed(id))
			throw new ConstraintViolation(id,
					"",
					id,
					DEPENDENCY_CONSTRAINT_VIOLATION,
					TEMPLATE_USED_IN_STACK);
		if (templates.get(id) == null)
			return Optional.empty();
		templates.remove(id);
		return Optional.of(id);
	}

	@Override
	public void deleteAllTemplates() {
		templates.clear();
	}

	@Override
	public void setDefaultTemplatesAndCustomCli(Collection<TemplateDto> temps, Collection<CliDetailDto> customClis) {
		setTemplates(temps);
		setCustomCli(customClis);
	}

	private void setTemplates(Collection<TemplateDto> temps) {
		// A new map replaces the old one; null or empty input leaves no templates, null elements
		// are skipped, and a later DTO with a repeated id overwrites the earlier one.
		templates = new LinkedHashMap<>();
		if (temps != null && !temps.isEmpty())
			temps.stream()
					.filter(Objects::nonNull)
					.forEach((t) -> templates.put(t.getId(), templateMapper.toTemplate(t)));
	}

	private void setCustomCli(Collection<CliDetailDto> customClis) {
		// Same rules as setTemplates, keyed by the CLI DTO id.
		customCliOfDevice = new LinkedHashMap<>();
		if (customClis != null && !customClis.isEmpty())
			customClis.stream()
					.filter(Objects::nonNull)
					.forEach((c) -> customCliOfDevice.put(c.getId(), cliDetailMapper.toCliDetail(c)));
	}

	@Override
	public Optional<CliDetailDto> updateCustomCliOfDevice(CliDetailDto cliDetailDto) {
		// Set.of throws NullPointerException for a null id, so a DTO without an id fails here.
		final Set<UUID> unknownDevice = topo.containsDevices(Set.of(cliDetailDto.getId()));
		if (!unknownDevice.isEmpty())
			throw new ConstraintViolation(cliDetailDto.getId(),
					"",
					cliDetailDto.getId(),
					DEVICE_UNKNOWN,
					DEVICE_UNKNOWN_MSG);
		// Both branches leave the id mapped to a newly mapped CliDetail.
		if (!customCliOfDevice.containsKey(cliDetailDto.getId()))
			customCliOfDevice.put(cliDetailDto.getId(), cliDetailMapper.toCliDetail(cliDetailDto));
		else
			customCliOfDevice.replace(cliDetailDto.getId(), cliDetailMapper.toCliDetail(cliDetailDto));
		return Optional.of(cliDetailDto);
	}

	@Override
	public Optional<CliDetailDto> getCustomCliOfDevice(UUID id) {
		final CliDetail cliDetail = customCliOfDevice.get(id);
		if (cliDetail == null)
			return Optional.empty();
		return Optional.of(cliDetailMapper.toCliDetailDto(cliDetail));
	}
	
	@Override
	public Collection<CliDetailDto> getAllCustomCli() {
		return customCliOfDevice.values()
				.stream()
				.map(cliDetailMapper::toCliDetailDto)
				.toList();
	}
	
	@Override
	public void deleteCustomClis(Collection<UUID> ids) {
		// Ids with no stored entry are ignored.
		ids.forEach((i) -> customCliOfDevice.remove(i));
	}

	@Override
	public void deleteAllCustomClis() {
		customCliOfDevice.clear();
	}

	

}
