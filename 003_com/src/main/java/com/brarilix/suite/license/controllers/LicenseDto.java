/*
 * Describes a license as sent to clients: per-feature validity entries plus the modules,
 * limitations and products it grants, and a node count.
 */
package com.brarilix.suite.license.controllers;

import com.brarilix.suite.BrarilixBackendModule;
import com.brarilix.suite.license.LicenseProduct;
import com.brarilix.suite.license.Limitation;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Set;

import lombok.Data;

@Data
public class LicenseDto {
  @Data
  public static class LicenseDataDto {
    private String featureName;
    private String featureVersion;
    private long validFrom;
    private long validUntil;
    private String eid;
    private boolean expired;

    /**
     * The validity bounds are plain longs, and expired is passed in rather than computed here.
     */
    public LicenseDataDto(String featureName, String featureVersion, long validFrom, long validUntil, String eid,
        boolean expired) {
      this.featureName = featureName;
      this.featureVersion = featureVersion;
      this.validFrom = validFrom;
      this.validUntil = validUntil;
      this.eid = eid;
      this.expired = expired;
    }
  }

  /**
   * Kept for removal; clients should not rely on it.
   */
  @Deprecated(forRemoval = true)
  private String name;
  /**
   * Bean Validation rejects a null collection when this DTO is validated, though an empty one
   * passes.
   */
  @NotNull
  private Collection<LicenseDataDto> licenseData;
  @NotNull
  private Set<BrarilixBackendModule> modules;
  @NotNull
  private Set<Limitation> limitations;
  @NotNull
  private Set<LicenseProduct> licenseProducts;
  @Deprecated(forRemoval = true)
  private boolean licensed;
  private int nodeCount;
}
