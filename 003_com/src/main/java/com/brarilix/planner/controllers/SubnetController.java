/*
 * Serves subnets under /subnet, and every handler delegates to the injected SubnetMgmtService. The
 * endpoints cover subnet CRUD, member edits, gateway assignment, candidate searches, validation
 * and partial topology views. Some handlers wrap an Optional in ResponseEntity.of, so an empty
 * result becomes 404. Others return the Optional or the collection as is. Several POST endpoints
 * take a whole SubnetDto in the body instead of an id, so the service works from the data sent.
 * Create, update and validation bodies are checked with Bean Validation first.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.controllers.model.subnet.GatewayDto;
import com.brarilix.planner.controllers.model.subnet.SubnetCreateDto;
import com.brarilix.planner.controllers.model.subnet.SubnetDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMgmtService;
import com.brarilix.planner.controllers.model.subnet.SubnetUpdateDto;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.model.base.Validation;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RequestMapping(path = "/subnet")
@RestController
public class SubnetController {

	@Autowired
	SubnetMgmtService subnetMgmtService;

	@PostMapping
	SubnetDto create(@RequestBody @Valid SubnetCreateDto createDto) {
		return this.subnetMgmtService.create(createDto);
	}

	@PutMapping
	ResponseEntity<SubnetDto> update(@RequestBody @Valid SubnetUpdateDto updateDto) {
		// ResponseEntity.ok answers 200 with whatever update returns, even null. It does not map
		// absence to 404 the way the ResponseEntity.of handlers do.
		return ResponseEntity.ok(subnetMgmtService.update(updateDto));
	}

	@DeleteMapping("/{id}")
	void deleteSubnet(@PathVariable("id") UUID id) {
		subnetMgmtService.deleteSubnet(id);
	}

	@DeleteMapping
	void deleteSubnets() {
		// This mapping differs from deleteSubnet only by the missing /{id} segment. A DELETE to
		// the bare /subnet path removes all subnets through deleteAll.
		subnetMgmtService.deleteAll();
	}

	@GetMapping("/{id}")
	ResponseEntity<SubnetDto> getSubnet(@PathVariable UUID id) {
		// The path variable has no explicit name here, so binding depends on the method parameter
		// name id being known at runtime.
		return ResponseEntity.of(subnetMgmtService.findSubnetById(id));
	}

	@GetMapping
	Collection<SubnetDto> getSubnets() {
		return subnetMgmtService.getSubnets();
	}

	@GetMapping("/{id}/members")
	Collection<DeviceDto> getMembers(@PathVariable("id") UUID id) {
		return subnetMgmtService.findAllMembersById(id);
	}

	@GetMapping("/candidates/{deviceId}")
	Collection<SubnetDto> getAvailableVlanForDevice(@PathVariable("deviceId") UUID id) {
		return subnetMgmtService.findSubnetForDevice(id);
	}

	@GetMapping("/{id}/topology")
	PartialTopologyDto getTopologyById(@PathVariable("id") UUID id) {
		return subnetMgmtService.findPartialTopologyBySubnet(id);
	}

	@PostMapping("/topology")
	PartialTopologyDto getTopologyBySubnetData(@RequestBody SubnetDto subnetDto) {
		// Overload of the id-based topology lookup above. It computes the topology from the subnet
		// data in the body, and uses POST only to carry that body.
		return subnetMgmtService.findPartialTopologyBySubnet(subnetDto);
	}

	@PutMapping("/{id}/members")
	Optional<SubnetDto> updateMembers(@PathVariable("id") UUID id, @RequestBody Map<UUID, String> mapping) {
		// The PUT form returns the service's Optional directly. The PATCH form below calls
		// patchMembers and turns an empty result into 404. Both take a map from UUID to string.
		return subnetMgmtService.updateMembers(id, mapping);
	}

	@PostMapping("/validation")
	List<Validation> validate(@Valid @RequestBody SubnetDto subnet) {
		return subnetMgmtService.validate(subnet);
	}

	@PatchMapping("/{id-subnet}/members")
	ResponseEntity<SubnetDto> patchMembers(@PathVariable("id-subnet") UUID id, @RequestBody Map<UUID, String> mapping) {
		return ResponseEntity.of(subnetMgmtService.patchMembers(id, mapping));
	}
	
	@PostMapping(path = "/{id-subnet}/gateway")
	ResponseEntity<SubnetDto> updateGateway(@RequestBody GatewayDto gateway, @PathVariable("id-subnet") UUID id) {
		// The subnet id comes from the path and the gateway from the body. They are passed to the
		// service in (id, gateway) order, and an empty result becomes 404.
		return ResponseEntity.of(subnetMgmtService.updateGateway(id, gateway));
	}
	
	@DeleteMapping(path = "/{id-subnet}/gateway")
	void deleteGateway(@PathVariable("id-subnet") UUID id) {
		subnetMgmtService.deleteGateway(id);
	}
	
	@GetMapping(path = "/gateways")
	public Collection<UUID> getGateways() {
		// Spring ranks this literal path above /{id}, so GET /subnet/gateways reaches this handler
		// instead of being parsed as a subnet id.
		return subnetMgmtService.findAllGatewayIds();
	}
	
	@PostMapping(path = "/member/candidates")
	public Collection<UUID> findPossibleMembers(@RequestBody SubnetDto subnet) {
		return subnetMgmtService.findPossibleMembers(subnet);
	}
	
	@PostMapping(path = "/gateways/candidates")
	public Collection<UUID> findPossibleGateways(@RequestBody SubnetDto subnet) {
		return subnetMgmtService.findPossibleGateways(subnet);
	}
	
	@GetMapping(path = "/members/{id}")
	public Optional<SubnetDto> getSubnetsByMemberId(@PathVariable("id") UUID id) {
		return subnetMgmtService.findSubnetByMemberId(id);
	}
	
	@GetMapping(path = "/gateway/{id}")
	public Collection<SubnetDto> getAllSubnetsOfGateway(@PathVariable("id") UUID id) {
		return subnetMgmtService.findAllSubnetsOfGateway(id);
	}
	
	@DeleteMapping(path = "/members")
	public List<UUID> deleteMemberFromSubnet(@RequestBody List<UUID> id) {
		// The literal /members segment outranks /{id}, so this DELETE reads a JSON list of UUIDs
		// from the body. It returns the list of ids the service reports back.
		return subnetMgmtService.deleteMembers(id);
	}
}
