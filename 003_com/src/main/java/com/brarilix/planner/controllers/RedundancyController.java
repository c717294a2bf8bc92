/*
 * Serves redundancy rings over HTTP under /redundancy. Each handler passes its path variable or
 * JSON body straight to the injected RedundancyMgmtService and returns what it gives back. Create
 * and update bodies go through Bean Validation before the service sees them. The member and
 * sub-ring lookups wrap their results in ResponseEntity.of, so an absent result becomes 404. Only
 * the interval listing is built here, from the ReconfigInterval enum.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.controllers.model.redundancy.CreateRingDto;
import com.brarilix.planner.controllers.model.redundancy.ReconfigIntervalDto;
import com.brarilix.planner.controllers.model.redundancy.RingDto;
import com.brarilix.planner.controllers.model.redundancy.SubRingDto;
import com.brarilix.planner.model.base.redundancy.ReconfigInterval;
import com.brarilix.planner.services.RedundancyMgmtService;

import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping(path = "/redundancy")
public class RedundancyController {

	@Autowired
	RedundancyMgmtService service;

	@GetMapping
	public Collection<RingDto> getAllRings() {
		return service.findAllRings();
	}

	@GetMapping(path = "/g")
	public Collection<RingDto> getAllRingsGorupBy() {
		return service.findAllRingsWithGrouping();
	}

	/**
	 * The GET paths /g and /intervals are literal, so Spring matches them ahead of this pattern.
	 * Any other single segment lands here and must convert to a UUID.
	 */
	@GetMapping(path = "/{id}")
	public RingDto getRingById(@PathVariable("id") UUID id) {
		return service.findRingById(id);
	}

	@PostMapping
	public RingDto createRing(@Valid @RequestBody CreateRingDto ring) {
		return service.create(ring);
	}

	@PutMapping
	public RingDto updateRing(@Valid @RequestBody RingDto ring) {
		return service.update(ring);
	}

	@DeleteMapping(path = "/{id}")
	public void deleteRingById(@PathVariable("id") UUID id) {
		service.deleteById(id);
	}

	@GetMapping(path = "/intervals")
	public List<ReconfigIntervalDto> getReconfigurationIntervalValues() {
		// Builds one value/text pair per enum constant, in declaration order, because values() and
		// a sequential stream keep that order. A new constant appears in the response without any
		// change here.
		return Arrays.stream(ReconfigInterval.values())
				.map(interval -> new ReconfigIntervalDto(interval.getValue(), interval.getText()))
				.collect(Collectors.toList());
	}

	@GetMapping(path = "/members/{id-member}")
	public ResponseEntity<Collection<RingDto>> findByMember(@PathVariable("id-member") UUID idMember) {
		// An empty Optional from the service yields 404. A present Optional holding an empty
		// collection still answers 200 with an empty array.
		return ResponseEntity.of(service.findRedundancyByMemberId(idMember));
	}

	@PostMapping(path = "/manager/candidates")
	public Collection<UUID> findPossibleManagers(@RequestBody SubRingDto subRing) {
		// Uses POST only to carry the whole sub-ring in the body. The candidate manager ids are
		// computed from that data, not from a stored id.
		return service.findPossibleManagers(subRing);
	}

	@GetMapping("/{baseRingId}/subring")
	public ResponseEntity<Collection<RingDto>> getSubrings(@PathVariable("baseRingId") UUID baseRingId) {
		// Optional.ofNullable turns a null from getSubrings into 404. An empty but non-null
		// collection answers 200.
		return ResponseEntity.of(Optional.ofNullable(service.getSubrings(baseRingId)));
	}
}
