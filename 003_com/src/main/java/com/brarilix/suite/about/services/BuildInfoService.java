/*
 * Contract for supplying the application's build metadata as a BuildInfoDto.
 */
package com.brarilix.suite.about.services;

import com.brarilix.suite.about.models.BuildInfoDto;

public interface BuildInfoService {

    BuildInfoDto getBuildInfo();

}
