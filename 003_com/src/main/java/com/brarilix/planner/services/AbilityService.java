package com.brarilix.planner.services;

import com.brarilix.suite.BrarilixBackendModule;

/**
 * Module service providing lists of what the application is capable of. This is
 * used to determine enablement of application features.
 *
 */
public interface AbilityService {

    /**
     * Returns whether the current configuration has all the given modules
     * available.
     *
     * @param features to check for
     * @return true if the instance should enable features in the given modules
     */
    boolean hasFeature(BrarilixBackendModule... features);
}
