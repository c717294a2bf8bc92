/*
 * Converts a License domain object into the LicenseDto returned to API clients. toLicenseDto
 * copies the name and licensed flag, copies modules and limitations into new LinkedHashSet
 * instances and turns the product list into a set. It maps the license data collection element by
 * element through the two protected helpers. A null input at any level gives null in the output
 * rather than an empty value.
 */
package com.brarilix.suite.license.controllers;

import com.brarilix.suite.BrarilixBackendModule;
import com.brarilix.suite.license.License;
import com.brarilix.suite.license.LicenseProduct;
import com.brarilix.suite.license.Limitation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class LicenseMapperImpl implements LicenseMapper {

    @Override
    public LicenseDto toLicenseDto(License licence) {
        if ( licence == null ) {
            return null;
        }

        LicenseDto licenseDto = new LicenseDto();

        licenseDto.setName( licence.getName() );
        // A null data collection on the license leaves the DTO's data null, not empty.
        licenseDto.setLicenseData( licenseDataCollectionToLicenseDataDtoCollection( licence.getLicenseData() ) );
        Set<BrarilixBackendModule> set = licence.getModules();
        if ( set != null ) {
            // Giving the DTO its own LinkedHashSet separates it from the license's set object
            // while keeping the source iteration order; a null source set leaves the DTO field
            // unset.
            licenseDto.setModules( new LinkedHashSet<BrarilixBackendModule>( set ) );
        }
        Set<Limitation> set1 = licence.getLimitations();
        if ( set1 != null ) {
            licenseDto.setLimitations( new LinkedHashSet<Limitation>( set1 ) );
        }
        List<LicenseProduct> list = licence.getLicenseProducts();

	
        if ( list != null ) {
        	// Turning the list into a set collapses equal products while keeping first-seen order,
        	// so a list [A, B, A] becomes {A, B}.
        	licenseDto.setLicenseProducts( new LinkedHashSet<LicenseProduct>(list));
        }
        licenseDto.setLicensed( licence.isLicensed() );

        return licenseDto;
    }

    /**
     * Passes the six values to the all-args constructor in the order featureName, featureVersion,
     * validFrom, validUntil, eid, expired; the defaults above are overwritten before use.
     */
    protected LicenseDto.LicenseDataDto licenseDataToLicenseDataDto(License.LicenseData licenseData) {
        if ( licenseData == null ) {
            return null;
        }

        String featureName = null;
        String featureVersion = null;
        long validFrom = 0L;
        long validUntil = 0L;
        String eid = null;
        boolean expired = false;

        featureName = licenseData.getFeatureName();
        featureVersion = licenseData.getFeatureVersion();
        validFrom = licenseData.getValidFrom();
        validUntil = licenseData.getValidUntil();
        eid = licenseData.getEid();
        expired = licenseData.isExpired();

        LicenseDto.LicenseDataDto licenseDataDto = new LicenseDto.LicenseDataDto( featureName, featureVersion, validFrom, validUntil, eid, expired );

        return licenseDataDto;
    }

    protected Collection<LicenseDto.LicenseDataDto> licenseDataCollectionToLicenseDataDtoCollection(Collection<License.LicenseData> collection) {
        if ( collection == null ) {
            return null;
        }

        // Keeps the source iteration order, and a null element maps to a null entry.
        Collection<LicenseDto.LicenseDataDto> collection1 = new ArrayList<LicenseDto.LicenseDataDto>( collection.size() );
        for ( License.LicenseData licenseData : collection ) {
            collection1.add( licenseDataToLicenseDataDto( licenseData ) );
        }

        return collection1;
    }
}
