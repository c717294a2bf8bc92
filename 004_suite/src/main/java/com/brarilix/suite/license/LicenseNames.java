/*
 * Translates raw feature names from FeatureNames into display names and classifies feature names
 * by product prefix. The static map is filled once at class load; Explorer-No-License maps to an
 * empty display name.
 */
package com.brarilix.suite.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseNames {

	public static final String EXPLORER_FREE = "Explorer Free";
	public static final String EXPLORER_PROFESSIONAL = "Explorer Professional";
	
	public static final String PLANNER_FREE = "Planner Free";
	public static final String PLANNER_ESSENTIALS = "Planner Essentials";
	public static final String PLANNER_PROFESSIONAL = "Planner Professional";

	public static final String DEV_LICENSE = "Dev License";

	private static Map<String, String> featureLicenseMap = new HashMap<>();
	private static final String PLANNER = "Planner";
	private static final String EXPLORER = "Explorer";



	static {
		featureLicenseMap.put(FeatureNames.DEV_LICENSE, DEV_LICENSE);

		featureLicenseMap.put(FeatureNames.PLANNER_FREE, PLANNER_FREE);
		featureLicenseMap.put(FeatureNames.PLANNER_ESSENTIALS, PLANNER_ESSENTIALS);
		featureLicenseMap.put(FeatureNames.PLANNER_PROFESSIONAL, PLANNER_PROFESSIONAL);

		featureLicenseMap.put(FeatureNames.EXPLORER_NO_LICENSE, "");
		featureLicenseMap.put(FeatureNames.EXPLORER_FREE, EXPLORER_FREE);
		featureLicenseMap.put(FeatureNames.EXPLORER_PROFESSIONAL, EXPLORER_PROFESSIONAL);
	}

	public static String getName(String featureName){
		// Returns null for a name absent from the map.
		return featureLicenseMap.get(featureName);
	}

	public static boolean isExplorer(String featureName){
		// Plain prefix test, so Explorer-No-License also counts as Explorer, and display names
		// such as "Explorer Free" match as well.
		return featureName != null && featureName.startsWith(EXPLORER);
	}

	public static boolean isPlanner(String featureName){
		return featureName != null && featureName.startsWith(PLANNER);
	}
}
