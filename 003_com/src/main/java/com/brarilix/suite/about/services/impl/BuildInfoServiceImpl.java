/*
 * Builds a new BuildInfoDto from the injected Spring Boot BuildProperties on every call.
 */
package com.brarilix.suite.about.services.impl;

import com.brarilix.suite.about.models.BuildInfoDto;
import com.brarilix.suite.about.services.BuildInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

@Service
public class BuildInfoServiceImpl implements BuildInfoService {
	/**
	 * Spring Boot registers this bean only when build-info metadata is on the classpath; otherwise
	 * startup fails here.
	 */
	@Autowired
	BuildProperties buildProperties;

	@Override
	public BuildInfoDto getBuildInfo() {
		return new BuildInfoDto(buildProperties);
	}

}
