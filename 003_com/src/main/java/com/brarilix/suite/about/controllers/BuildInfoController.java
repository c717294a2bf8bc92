/*
 * Serves build metadata over HTTP: GET /about/bi asks BuildInfoService for a BuildInfoDto and
 * returns it inside a Mono.
 */
package com.brarilix.suite.about.controllers;

import com.brarilix.suite.about.models.BuildInfoDto;
import com.brarilix.suite.about.services.BuildInfoService;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RequestMapping("/about")
@RestController
public class BuildInfoController {

	@Autowired
	BuildInfoService buildInfoService;

	@Operation(tags = "Build Info", summary = "Provides build info")
	@GetMapping("/bi")
	public Mono<BuildInfoDto> getBuildInfo() {
	   // Mono.just takes a value that is already computed, so the service runs when this method is
	   // invoked, not when the Mono is subscribed.
	   return Mono.just(buildInfoService.getBuildInfo());
	}

}
