/*
 * Tracks the installed license through LicenseProvider and derives the API path prefixes that the
 * license unlocks. Injecting the provider applies its current license once. Each successful online
 * activation, key install or delete applies the resulting license again, adding prefixes to
 * availableEndpoints. The useExplorerNoLicense flag is set by getExplorerNoLicense and cleared by
 * successful installs, and it makes getLicense return the synthetic DISCOVERY-only license instead
 * of the provider's. The allowOnline setting gates online activation and the reachability check.
 */
package com.brarilix.suite.license.services.impl;

import com.brarilix.explorer.controllers.model.GenericDto;
import com.brarilix.planner.services.AbilityService;
import com.brarilix.suite.LicenseException;
import com.brarilix.suite.BrarilixBackendModule;
import com.brarilix.suite.license.License;
import com.brarilix.suite.license.LicenseNames;
import com.brarilix.suite.license.LicenseProvider;
import com.brarilix.suite.license.controllers.OnlineStateDto;
import com.brarilix.suite.license.services.LicenseService;
import com.brarilix.suite.settings.service.SettingsService;

import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

/**
 * Service for getting and setting the Brarilix License ID.
 */
@Slf4j
@Service
public class LicenseServiceImpl implements LicenseService, AbilityService {
    private static final String BRARILIX_EXPLORER_NO_LICENSE_USAGE_LIMIT = "2025-01-31";

    private final SettingsService settingsService;
    /**
     * Shared switch read by getLicense; set by getExplorerNoLicense and cleared only after
     * setLicence or installLicenseFromKey emits a license.
     */
    private boolean useExplorerNoLicense;

    private LicenseProvider provider;

    private License noLicense;

    /**
     * Starts with the licensing path only. apply only appends, so applying a license again adds
     * its prefixes again.
     */
    private List<String> availableEndpoints = new ArrayList<>();

    public LicenseServiceImpl(@Autowired SettingsService settingsService) {
        availableEndpoints.add("/api/v1/suite/license");
        this.settingsService = settingsService;
    }

    /**
     * Setter injection applies the provider's license immediately, so that license and its module
     * set must be non-null at this point, because apply iterates them directly.
     */
    @Autowired
    public void setProvider(LicenseProvider provider) {
        this.provider = provider;
        apply(provider.getLicense());
    }

    /**
     * Each module adds its prefixes; TEMPLATE adds three, and any module without a case adds
     * nothing.
     */
    private void apply(License license) {
        for (BrarilixBackendModule module : license.getModules()) {
            switch (module) {
                case PROJECT -> availableEndpoints.add("/api/v1/project");
                case TOPOLOGY -> availableEndpoints.add("/api/v1/physical");
                case REDUNDANCY -> availableEndpoints.add("/api/v1/redundancy");
                case VLAN -> availableEndpoints.add("/api/v1/vlan");
                case SUBNET -> availableEndpoints.add("/api/v1/physical/subnet");
                case TEMPLATE -> {
                    availableEndpoints.add("/api/v1/template");
                    availableEndpoints.add("/api/v1/stack");
                    availableEndpoints.add("/api/v1/explorer/planned-devices");
                }
                case DISCOVERY -> availableEndpoints.add("/api/v1/explorer");
                case TOPOLOGY_DISCOVERY -> availableEndpoints.add("/api/v1/explorer/topology");
                case CONFIGURATION -> availableEndpoints.add("/api/v1/explorer/batch");
                case LICENSING -> availableEndpoints.add("/api/v1/suite");
            }
        }
    }

    @Override
    public List<String> getEndpoints() {
        return availableEndpoints;
    }

    @Override
    public License getLicense() {
        return useExplorerNoLicense ? noLicense : provider.getLicense();
    }

    /**
     * Calling this always switches getLicense to the returned license, even an expired one.
     * validUntil is 0 when the constant fails to parse, and that counts as expired. Once the
     * current time passes the limit, the result is a bare new License with no data or modules set.
     */
    @Override
    public License getExplorerNoLicense() {
        useExplorerNoLicense = true;
        noLicense = new License();
        String pattern = "yyyy-MM-dd";
        long validFrom = System.currentTimeMillis();
        long validUntil = convertDateStringToLong(BRARILIX_EXPLORER_NO_LICENSE_USAGE_LIMIT, pattern);
        boolean expired = validUntil == 0 || validUntil < validFrom;

        if (!expired) {
            // The three nulls fill the remaining LicenseData constructor arguments, and expired is
            // always false on this path.
            License.LicenseData noLicenseData = new License.LicenseData("Explorer-No-License", "1", validFrom, validUntil, null, null, null, expired);
            Collection<License.LicenseData> licenseDataList = new ArrayList<>();
            licenseDataList.add(noLicenseData);
            Set<BrarilixBackendModule> brarilixBackendModuleSet = new HashSet<>();
            brarilixBackendModuleSet.add(BrarilixBackendModule.DISCOVERY);

            noLicense.setLicenseData(licenseDataList);
            noLicense.setModules(brarilixBackendModuleSet);
        }
        return noLicense;
    }

    @Override
    public Mono<License> setLicence(String eid) {
        // Only an explicit false blocks activation here; a null setting lets it proceed, whereas
        // getOnlineState treats null as offline.
        if (Boolean.FALSE.equals(settingsService.getSettings().getAllowOnline())) {
            return Mono.error(new LicenseException("offline", "you're not allowed to do an online activation", HttpStatus.BAD_REQUEST));
        }
        // The flag and endpoints change only when the provider emits; an error leaves both
        // untouched.
        return provider.addLicense(eid).map(license -> {
            useExplorerNoLicense = false;
            apply(license);
            return license;
        });
    }

    @Override
    public Mono<Void> deleteLicense() {
        // Deletion happens eagerly when the method is called, but the endpoints are re-applied
        // only when the returned Mono is subscribed.
        deleteAllLicenses();

        return Mono.create(sink -> {
            apply(provider.getLicense());
            sink.success();
        });
    }

    @Override
    public Mono<Void> deleteLicense(String eId) {
        // As above, the delete runs immediately and the re-apply waits for subscription.
        provider.delete(eId);

        return Mono.create(sink -> {
            apply(provider.getLicense());
            sink.success();
        });
    }

    @Override
    public boolean hasFeature(BrarilixBackendModule... feature) {
        if (provider == null) {
            return false;
        }
        License license = provider.getLicense();
        if (license == null) {
            return false;
        }

        Set<BrarilixBackendModule> modules = license.getModules();
        if (modules == null) {
            return false;
        }

        return modules.containsAll(Set.of(feature));
    }

    @Override
    public String getFingerprint() {
        return provider.getFingerprint();
    }

    @Override
    public String getFingerprintAsXML() {
        return provider.getFingerprintAsXML();
    }

    @Override
    public Mono<License> installLicenseFromKey(String licenseKey) {
        // Null and empty keys are rejected, but a whitespace-only key is passed on to the
        // provider.
        if (licenseKey == null || licenseKey.isEmpty()) {
            return Mono.error(new LicenseException("invalid-key", "invalid-license-key", HttpStatus.BAD_REQUEST));
        }

        return provider.installLicenseFromKey(licenseKey).map(license -> {
            useExplorerNoLicense = false;
            apply(license);
            return license;
        });
    }

    /**
     * @return Planner is online when internet is available
     */
    @Override
    public OnlineStateDto getOnlineState() {
        // A null or false allowOnline setting both report offline.
        if (!Boolean.TRUE.equals(settingsService.getSettings().getAllowOnline())) {
            return new OnlineStateDto(false);
        }

        // Reachability is tested by opening a connection to the provider's base URI. Any failure,
        // including a builder that is not a UriComponentsBuilder, reports offline. A null builder
        // reports online without any connection attempt.
        UriBuilder uriBuilder = provider.getBaseUri();
        try {
            if (uriBuilder != null) {
                URL url = new URL(((UriComponentsBuilder) uriBuilder).toUriString());
                URLConnection conn = url.openConnection();
                conn.connect();
            }
        } catch (Exception e) {
            return new OnlineStateDto(false);
        }
        return new OnlineStateDto(true);
    }

    @Override
    public GenericDto<String> getRecommendedLicense() {
        // Splits the installed name on commas and replaces each part with the professional tier of
        // its family. For example, a two-part name whose first part passes isExplorer and whose
        // second passes neither check becomes "Explorer Professional,<second part>".
        String installed = getLicense().getName();
        String[] licenseSplits = installed.split(",");
        StringJoiner recommended = new StringJoiner(",");
        for (String license:licenseSplits){
            if(LicenseNames.isExplorer(license)){
                recommended.add("Explorer Professional");
            } else if(LicenseNames.isPlanner(license)){
                recommended.add("Planner Professional");
            }
            else{
                recommended.add(license);
            }
        }
        return new GenericDto<>(recommended.toString());
    }

    private boolean licenseIsValid(License license) {
        // Valid means non-null with at least one license data entry.
        return license != null && !license.getLicenseData().isEmpty();
    }

    private void deleteAllLicenses(){
        // Deletes one license per pass until the provider reports none with data, so each delete()
        // must shrink what getLicense returns for the loop to end.
        while (licenseIsValid(provider.getLicense())) {
            provider.delete();
        }
    }

    /**
     * Returns epoch milliseconds for midnight of the date in the default time zone, or 0 when
     * parsing fails (the failure is only logged).
     */
    private long convertDateStringToLong(final String expiryDate, final String pattern) {
        long validUntil = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = dateFormat.parse(expiryDate);
        } catch (ParseException e) {
            log.warn("Exception while trying to parse date " + expiryDate, e);
        }
        if (date != null) {
            validUntil = date.getTime();
        }
        return validUntil;
    }

}
