/*
 * Aggregates the feature entries of installed licenses and derives display names, limitations and
 * products from them. getSingleLicenseName gathers the features sharing one eid and keeps the
 * highest tier of each product; getName applies it to the first entry, getLimitations splits that
 * name and looks each part up in LicenseLimitations, and getLicenseProducts builds one product per
 * eid.
 */
package com.brarilix.suite.license;

import com.brarilix.suite.BrarilixBackendModule;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class License {

    private static final String NAME_SEPARATOR = ",";
    
	@Data
    @AllArgsConstructor
    public static class LicenseData {
        private String featureName;
        private String featureVersion;
        private long validFrom;
        private long validUntil;
        private String eid;
        private String licenseHash;
        private String vendorInfo;
        private boolean expired;
    }

	/**
	 * Kept in insertion order; the first entry decides getName, and entries sharing an eid form
	 * one product.
	 */
	private Collection<LicenseData> licenseData = new LinkedList<>();


	private Set<BrarilixBackendModule> modules = new HashSet<>();
	private Set<Limitation> limitations = new HashSet<>();

    private List<LicenseProduct> licenseProducts;
    private Map<BrarilixBackendModule, Properties> properties = new EnumMap<>(BrarilixBackendModule.class);

    /**
     * Ignores eid; a null featureName throws, since equals is called on it.
     */
    boolean containsFeature(String featureName){
        return licenseData.stream().anyMatch(d -> featureName.equals(d.getFeatureName()));
    }

    /**
     * Entries with a null eid never match, even when eId is null.
     */
    boolean containsFeature(String featureName, String eId){
        return licenseData.stream().anyMatch(d -> d.eid != null && d.eid.equals(eId) && featureName.equals(d.getFeatureName()));
    }

    String getFeatureVersion(String featureName){
        Optional<LicenseData> feature = licenseData.stream().filter(d -> featureName.equals(d.getFeatureName())).findFirst();
        return feature.isPresent() ? feature.get().featureVersion : "";
    }

    /**
     * A Dev License first entry returns its own name; an empty collection yields an empty string.
     */
    public String getName(){
        Optional<LicenseData> firstLicense = licenseData.stream().findFirst();
        if(firstLicense.isPresent()){
            LicenseData license = firstLicense.get();
            if(FeatureNames.DEV_LICENSE.equals(license.featureName)){
                return FeatureNames.DEV_LICENSE;
            }
            return getSingleLicenseName(license);
        }
        return "";
    }

    /**
     * Only the entry's eid is used. Names follow a fixed order and a higher tier hides lower ones
     * of the same product: Planner-Essentials, Planner-Free and Explorer-Free under one eid give
     * "Explorer Free,Planner Essentials".
     */
    public String getSingleLicenseName(LicenseData license){
        StringJoiner names = new StringJoiner(NAME_SEPARATOR);
        boolean hasPlannerProfessional = containsFeature(FeatureNames.PLANNER_PROFESSIONAL, license.eid);
        boolean hasExplorerProfessional = containsFeature(FeatureNames.EXPLORER_PROFESSIONAL, license.eid);
        boolean hasPlannerEssentials = containsFeature(FeatureNames.PLANNER_ESSENTIALS, license.eid);

        if(hasPlannerProfessional) names.add(LicenseNames.getName(FeatureNames.PLANNER_PROFESSIONAL));
        if(hasExplorerProfessional) names.add(LicenseNames.getName(FeatureNames.EXPLORER_PROFESSIONAL));

        if(containsFeature(FeatureNames.EXPLORER_FREE, license.eid) && !hasExplorerProfessional) names.add(LicenseNames.getName(FeatureNames.EXPLORER_FREE));

        if(containsFeature(FeatureNames.PLANNER_ESSENTIALS, license.eid) && !hasPlannerProfessional) names.add(LicenseNames.getName(FeatureNames.PLANNER_ESSENTIALS));

        if(containsFeature(FeatureNames.PLANNER_FREE, license.eid) && !hasPlannerProfessional && !hasPlannerEssentials){
            names.add(LicenseNames.getName(FeatureNames.PLANNER_FREE));
        }

        return names.toString();
    }

    /**
     * Replaces the limitations field on every call. Each comma-separated part of getName is looked
     * up, so "Planner Essentials" adds its three limits, while unlisted names such as "Explorer
     * Free" add nothing.
     */
    public Set<Limitation> getLimitations() {
        String[] licensesNames = getName().split(NAME_SEPARATOR);
        limitations = new HashSet<>();
        for(String name: licensesNames){
            Set<Limitation> ls = LicenseLimitations.limitations.get(name);
            if(ls != null) {
                ls.forEach(l -> limitations.add(l));
            }
        }
        return limitations;
    }

    /**
     * The first entry of an eid sets the expiry from validUntil; later entries only recompute the
     * name. A Dev License entry overwrites its eid's product with expiry -1.
     */
    public List<LicenseProduct> getLicenseProducts() {
        Map<String, LicenseProduct> products = new HashMap<>();
        licenseData.forEach(license -> {
            if(FeatureNames.DEV_LICENSE.equals(license.featureName)){
                products.put(license.eid, new LicenseProduct(license.eid, FeatureNames.DEV_LICENSE, -1));
                return;
            }

            if(products.containsKey(license.eid)){
                products.get(license.eid).setName(getSingleLicenseName(license));
            }else{
                products.put(license.eid, new LicenseProduct(license.eid, getSingleLicenseName(license), license.validUntil));
            }
        });

        return products.keySet().stream().map(products::get).toList();
    }

    @Deprecated(forRemoval = true)
	public boolean isLicensed() {
		return (modules != null && !modules.isEmpty());
	}

    public License() {}

}
