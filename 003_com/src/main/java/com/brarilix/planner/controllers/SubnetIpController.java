/*
 * Gives an IP-oriented read view of subnets under /subnet/ip, using two injected services.
 * SubnetIpMgmtService supplies the SubnetV1Dto lookups. SubnetMgmtService computes subnet info
 * from an address and prefix, and lists gateway ids. Lookups by subnet id or member id answer 404
 * when the service's Optional is empty.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.controllers.model.subnet.CreateInfoDto;
import com.brarilix.planner.controllers.model.subnet.SubnetInfoDto;
import com.brarilix.planner.controllers.model.subnet.SubnetMgmtService;
import com.brarilix.planner.controllers.model.subnet.ip.SubnetV1Dto;
import com.brarilix.planner.services.SubnetIpMgmtService;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RequestMapping(path = "/subnet/ip")
@RestController
public class SubnetIpController {
	
	@Autowired
	private SubnetIpMgmtService service;
	
	@Autowired
	private SubnetMgmtService subnetService;
	
	@GetMapping
	public Collection<SubnetV1Dto> getSubnets() {
		return service.findAllSubnets();
	}
	
	@GetMapping(path = "/{id-subnet}")
	public ResponseEntity<SubnetV1Dto> getSubnet(@PathVariable("id-subnet") UUID id) {
		return ResponseEntity.of(service.findSubnetById(id));
	}
	
	@PostMapping(path = "/info")
	public SubnetInfoDto createSubnetInfo(@Valid @RequestBody CreateInfoDto subnet) {
		// After Bean Validation of the body, only its address and prefix are passed on. The
		// computation goes to SubnetMgmtService, not to the IP service.
		return subnetService.createSubnetInfo(subnet.getIpAddress(), subnet.getPrefix());
	}
	
	@GetMapping(path = "/members/{id-member}")
	public ResponseEntity<SubnetV1Dto> findByMember(@PathVariable("id-member") UUID idMember) {
		return ResponseEntity.of(service.findSubnetByMemberId(idMember));
	}
	
	@GetMapping(path = "/gateways")
	public Collection<UUID> getGateways() {
		// Makes the same findAllGatewayIds call as GET /subnet/gateways, so both endpoints return
		// the same ids. The literal /gateways path is matched before /{id-subnet}.
		return subnetService.findAllGatewayIds();
	}
}
