/*
 * Saves and restores the whole planner project as a password-encrypted text blob, and exports a
 * BOM spreadsheet, device configurations as ZIP archives or a JSON map, and validation results.
 * Saving serializes the project to JSON, encrypts it with a password-based EncryptionService,
 * writes the EncryptedJson envelope as CBOR and Base64-encodes that. Loading runs the same chain
 * backwards, using the password sent with the content. Binary exports are written into a response
 * DataBuffer. When no device ids are sent, the configuration exports cover every device known to
 * the topology service.
 */
package com.brarilix.planner.controllers;

import com.codingrodent.jackson.crypto.EncryptedJson;
import com.codingrodent.jackson.crypto.EncryptionService;
import com.codingrodent.jackson.crypto.PasswordCryptoContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.machinezoo.noexception.Exceptions;
import com.brarilix.planner.controllers.model.project.BaseProjectDto;
import com.brarilix.planner.controllers.model.project.ConfigurationDto;
import com.brarilix.planner.controllers.model.project.ExportFormat;
import com.brarilix.planner.controllers.model.project.ProjectDto;
import com.brarilix.planner.model.base.topology.EncryptedProjectDto;
import com.brarilix.planner.model.base.topology.PasswordDto;
import com.brarilix.planner.services.BomExportService;
import com.brarilix.planner.services.ConfigurationMgmtService;
import com.brarilix.planner.services.ProjectMgmtService;
import com.brarilix.planner.services.TopologyMgmtService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

@RequestMapping(path = "/project")
@Validated
@RestController
public class ProjectController
{
	@Value("classpath:BOM.xlsx")
	private Resource bomTemplate;
	@Autowired
	private ProjectMgmtService projectService;
	@Autowired
	private ConfigurationMgmtService confService;
	@Autowired
	private TopologyMgmtService topo;
	@Autowired
	private BomExportService bomExport;
	@Autowired
	private ObjectMapper objectMapper;
	/**
	 * A separate CBOR mapper, not a Spring bean, used only for the EncryptedJson envelope; the
	 * project payload inside it is written and read with the injected JSON mapper.
	 */
	private ObjectMapper cborObjectMapper = Jackson2ObjectMapperBuilder.cbor()
			.build();

	/**
	 * Banner whose lines all start with "!", placed ahead of every configuration that
	 * createConfigZip exports.
	 */
	private static final String BETA_COMMENT_EN = "!  ------------------DISCLAIMER-------------------\n!  --------------------- BETA--- -----------------\n!  --- The script is compatible with HiOS only!---\n!  --------You need to review this script---------\n!  -----------file for consistency of the---------\n!  -----------commands and port settings.---------\n!  -----------------------------------------------\n";

	@Operation(summary = "Get project content")
	@PostMapping(produces = MediaType.TEXT_PLAIN_VALUE)
	public byte[] storeProject(@Valid @RequestBody PasswordDto password)
			throws IOException
	{
		// POST is used because the password travels in the body. The project is serialized to JSON
		// before encryption, so loading must read it back as JSON with the same password.
		EncryptedJson encrypted = getEncryptionService(password.getPassword())
				.encrypt(
						objectMapper.writeValueAsBytes(
								projectService.getProject()));
		// The basic encoder emits no line breaks, and the MIME decoder used on load accepts both
		// this form and line-wrapped text.
		return Base64.getEncoder().encode(cborObjectMapper
				.writeValueAsBytes(encrypted));
	}

	@Operation(summary = "Set project content")
	@PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public ProjectDto loadProject(
			@Valid @RequestBody EncryptedProjectDto encryptedProject,
			@RequestParam(name = "failOnLicense", defaultValue = "false") boolean failOnLicense)
			throws IOException
	{
		// The MIME decoder skips characters outside the Base64 alphabet, so content pasted with
		// line breaks still decodes.
		byte[] decoded = Base64.getMimeDecoder()
				.decode(encryptedProject.getContent());
		EncryptedJson encrypted = cborObjectMapper.readValue(decoded,
				EncryptedJson.class);
		// if password is wrong this will throw an exception which dedicated as
		// bad request
		BaseProjectDto decrypted = objectMapper.readValue(
				getEncryptionService(encryptedProject.getPassword())
						.decrypt(encrypted),
				BaseProjectDto.class);

		// The converted project reaches setProject only after the optional license check, so a
		// rejected file is never passed to setProject.
		var projectDto = projectService.read(decrypted);

		// the option to fail if there is a license mismatch
		if (failOnLicense
				&& projectService.checkProjectFeatures(projectDto))
		{
			// A rejection returns a blank project whose only signal is unsupportedFeatures = true.
			var empty = new ProjectDto();
			empty.setUnsupportedFeatures(true);
			return empty;
		}

		projectService.setProject(projectDto);
		// The response is the project as read back after storing, with the
		// unsupportedConfiguration flag copied from the converted input.
		var project = projectService.getProject();
		project.setUnsupportedConfiguration(
				projectDto.getUnsupportedConfiguration());
		return project;
	}

	@Operation(summary = "Reset project content")
	@DeleteMapping(produces = MediaType.APPLICATION_JSON_VALUE)
	public ProjectDto deleteProject()
	{
		return projectService.resetProject();
	}

	@Operation(summary = "Export the project's BOM as xlsx")
	@GetMapping(path = "/bom/xlsx")
	public DataBuffer getBomXlsx(ServerWebExchange exchange) throws IOException
	{
		ServerHttpResponse response = exchange.getResponse();
		DataBufferFactory bufferFactory = response.bufferFactory();

		// 256 bytes is only the initial capacity; writing through asOutputStream grows the buffer
		// as the workbook is produced.
		DataBuffer allocateBuffer = bufferFactory.allocateBuffer(256);
		bomExport.generateBomExport(allocateBuffer.asOutputStream());
		HttpHeaders headers = response.getHeaders();
		headers.set(HttpHeaders.CONTENT_TYPE,
				MediaType.APPLICATION_OCTET_STREAM_VALUE);
		// The attachment disposition makes browsers save the response as bom.xlsx instead of
		// displaying it.
		headers.setContentDisposition(
				ContentDisposition.attachment().filename("bom.xlsx").build());
		return allocateBuffer;
	}

	@Operation(summary = "Export the device configuration as zip")
	@PostMapping(path = "/config/zip/{format:cli|aca}")
	public DataBuffer createConfigZip(
			@PathVariable("format") @Nonnull ExportFormat format,
			@RequestBody(required = false) List<java.util.UUID> devices,
			ServerWebExchange exchange)
			throws IOException
	{
		List<java.util.UUID> exportDevices;

		// A missing or empty body means every device from the topology service is exported.
		if (devices == null || devices.isEmpty())
		{
			exportDevices = topo.getAllDeviceIds();
		}
		else
		{
			exportDevices = devices;
		}
		ServerHttpResponse response = exchange.getResponse();
		DataBufferFactory bufferFactory = response.bufferFactory();
		DataBuffer allocateBuffer = bufferFactory.allocateBuffer(256);
		try
		{
		// The stream is not closed explicitly; finish() below completes the archive without
		// closing it.
		@SuppressWarnings("resource")
		OutputStream asOutputStream = allocateBuffer.asOutputStream();
		if (format == ExportFormat.aca)
		{

			ZipOutputStream zip = new ZipOutputStream(asOutputStream);
			// Devices whose configuration comes back null are skipped. sneak() lets an IOException
			// from the zip calls leave the lambda unwrapped, so it reaches the catch below.
			exportDevices.stream()
					.map(id -> confService.getConfiguration(format, id))
					.filter(Objects::nonNull)
					.forEach(Exceptions.sneak().consumer(config ->
					{
						var c = (ConfigurationDto) config;
						String identifier = c.getName();
						addBetaComment(c);
						// For a device named sw1 the archive gets a directory entry sw1/, then
						// sw1/startup.txt holding script=sw1.cli, then sw1/sw1.cli with the
						// configuration; each putNextEntry closes the previous entry. Two devices
						// with the same name make putNextEntry throw a ZipException for the
						// duplicate entry.
						zip.putNextEntry(
								new ZipEntry(identifier + "/"));
						zip.putNextEntry(new ZipEntry(
								identifier + "/startup.txt"));
						zip.write(("script=" + identifier + ".cli").getBytes());
						zip.putNextEntry(new ZipEntry(
								identifier + "/" + identifier + ".cli"));
						zip.write(c.getContent().getBytes());
						zip.closeEntry();
					}));
			// finish writes the central directory, so the buffer holds a complete archive.
			zip.finish();
			HttpHeaders headers = response.getHeaders();
			headers.set(HttpHeaders.CONTENT_TYPE, "application/zip");
			headers.setContentDisposition(
					ContentDisposition.attachment().filename("aca.zip").build());
			return allocateBuffer;
		}
		else if (format == ExportFormat.cli)
		{
			ZipOutputStream zip = new ZipOutputStream(asOutputStream);
			exportDevices.stream()
					.map(id -> confService.getConfiguration(format, id))
					.filter(Objects::nonNull)
					.forEach(Exceptions.sneak().consumer(config ->
					{
						var c = (ConfigurationDto) config;
						addBetaComment(c);
						// The cli layout is flat: one entry per device, e.g. sw1.cli, holding the
						// configuration with the banner in front.
						zip.putNextEntry(
								new ZipEntry(c.getName() + ".cli"));
						zip.write(c.getContent().getBytes());
						zip.closeEntry();
					}));
			zip.finish();
			HttpHeaders headers = response.getHeaders();
			headers.set(HttpHeaders.CONTENT_TYPE, "application/zip");
			headers.setContentDisposition(
					ContentDisposition.attachment().filename("cli.zip").build());
			return allocateBuffer;
		}
		// Any other format value yields 400, with the still-empty buffer as the body.
		response.setStatusCode(HttpStatus.BAD_REQUEST);
		return allocateBuffer;
		}
		catch (Throwable t)
		{
			// The buffer is released before the rethrow, because a buffer that is never returned
			// would otherwise not be released.
			DataBufferUtils.release(allocateBuffer);
			throw t;
		}
	}

	@SuppressWarnings("resource")
	@Operation(summary = "Export the device configuration(s) as json")
	@PostMapping(path = "/config/commands/{format:cli|script}")
	public Map<java.util.UUID, ConfigurationDto> createCliConfig(
			@PathVariable("format") @Nonnull ExportFormat format,
			@RequestBody(required = false) List<java.util.UUID> devices)
	{
		List<java.util.UUID> exportDevices = devices;

		if (devices == null || devices.isEmpty())
		{
			exportDevices = topo.getAllDeviceIds();
		}
		// Unlike the ZIP export, this adds no banner and keys the result by configuration id.
		// Collectors.toMap throws IllegalStateException when two configurations share an id.
		return exportDevices.stream()
				.map(id -> confService.getConfiguration(format, id))
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(ConfigurationDto::getId, c -> c));
	}

	@Operation(summary = "Validate the device/network configuration")
	@PostMapping(path = "/config/validate")
	public Map<java.util.UUID, Collection<String>> validateDeviceSettings(
			@RequestBody(required = false) Collection<UUID> ids)
	{
		// The ids body is optional and is passed on unchanged, null included.
		return confService.validateDeviceSettings(ids);
	}

	private EncryptionService getEncryptionService(String password)
	{
		// Each call creates a new service that binds the password into a PasswordCryptoContext,
		// and decryption only works with the password used to encrypt.
		return new EncryptionService(objectMapper,
				new PasswordCryptoContext(password));
	}

	private void addBetaComment(ConfigurationDto config)
	{
		// Changes the ConfigurationDto it is given: the banner's final newline plus the added one
		// leave a blank line before the original content.
		config.setContent(BETA_COMMENT_EN + "\n" + config.getContent());
	}
}
