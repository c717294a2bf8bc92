/*
 * Holds an entitlement record for Jackson to map to and from JSON, with nested expiry, customer,
 * contact, market group, custom attribute and product key objects. Lombok's @Data supplies the
 * accessors, equals, hashCode and toString, and @JsonProperty makes Jackson bind the
 * package-private fields too.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class EntitlementDetailsDto {

    @JsonProperty
    String externalId;

    @JsonProperty
    String creationDate;

    @JsonProperty
    String lastModifiedDate;

    @JsonProperty
    Boolean entitlementAsWhole;

    @JsonProperty
    String eId;

    @JsonProperty
    String id;

    @JsonProperty
    String startDate;

    @JsonProperty
    ExpiryDto expiry;

    @JsonProperty
    CustomerDto customer;

    @JsonProperty
    public CustomerContactDto contact;

    @JsonProperty
    String entitlementPartners;

    @JsonProperty
    String entitlementFingerprints;

    @JsonProperty
    String userRegistration;

    @JsonProperty
    String refId1;

    @JsonProperty
    String refId2;

    @JsonProperty
    Boolean activationAllowed;

    @JsonProperty
    Boolean revocationAllowed;

    @JsonProperty
    String state;

    @JsonProperty
    Boolean sendNotification;

    @JsonProperty
    String ccEmail;

    @JsonProperty
    Boolean isTest;

    @JsonProperty
    MarketGroupDto marketGroup;

    @JsonProperty
    CustomAttributeWrapper customAttributes;

    @JsonProperty
    public ProductKeyWrapperDto productKeys;

    /**
     * Counts the product keys, returning 0 instead of throwing when the wrapper or its productKey
     * list is absent; for example, a payload with no productKeys gives 0.
     */
    public int getLicensedProductCount() {
        if (productKeys == null || productKeys.productKey == null) {
            return 0;
        }
        return productKeys.productKey.size();
    }

    /**
     * Keeps the attribute list one level down, matching JSON where customAttribute sits inside
     * customAttributes.
     */
    public static class CustomAttributeWrapper {
        @JsonProperty
        List<NameValueDto> customAttribute;
    }
}
