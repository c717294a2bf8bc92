/*
 * Both flags are @Nullable boxed Booleans, so an unset value stays null instead of defaulting to
 * false.
 */
package com.brarilix.explorer.controllers.model;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrustDevicesDto {
    @Nullable Boolean acceptSelfSignedCertificates;
    @Nullable Boolean acceptUnencryptedConnections;
}
