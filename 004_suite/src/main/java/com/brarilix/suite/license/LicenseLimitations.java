/*
 * Maps license display names, as produced by License.getName, to per-module count limits; only
 * Planner Essentials has an entry, limiting subnets, templates and template stacks to three each.
 */
package com.brarilix.suite.license;

import com.brarilix.suite.BrarilixBackendModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LicenseLimitations {

    private LicenseLimitations(){
    }

    public static final Map<String, Set<Limitation>> limitations = new HashMap<>();
    static {
        limitations.put(LicenseNames.PLANNER_ESSENTIALS, Set.of(
                new Limitation(BrarilixBackendModule.SUBNET, 3),
                new Limitation(BrarilixBackendModule.TEMPLATE, 3),
                new Limitation(BrarilixBackendModule.TEMPLATE_STACK, 3)));
    }

}
