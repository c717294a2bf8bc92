/*
 * Holds the raw feature name strings that License matches against its entries and LicenseNames
 * maps to display names, and checks a name against the fixed list of all seven.
 */
package com.brarilix.suite.license;

import java.util.Arrays;
import java.util.List;

public class FeatureNames {
	
	public static final String EXPLORER_FREE = "Explorer-Free";
	public static final String EXPLORER_NO_LICENSE = "Explorer-No-License";
	public static final String EXPLORER_PROFESSIONAL = "Explorer-Professional";
	
	public static final String PLANNER_FREE = "Planner-Free";
	public static final String PLANNER_ESSENTIALS = "Planner-Essentials";
	public static final String PLANNER_PROFESSIONAL = "Planner-Professional";
	
	public static final String DEV_LICENSE = "Dev License";
	
	protected static final List<String> availableFeatures = Arrays.asList(EXPLORER_FREE, EXPLORER_NO_LICENSE, EXPLORER_PROFESSIONAL,
			PLANNER_FREE, PLANNER_ESSENTIALS, PLANNER_PROFESSIONAL,
			DEV_LICENSE);
	
	/**
	 * Exact, case-sensitive match against the list; null returns false, since the list holds no
	 * null element.
	 */
	public static boolean contains(String featureName) {
		return availableFeatures.contains(featureName);
	}
}
