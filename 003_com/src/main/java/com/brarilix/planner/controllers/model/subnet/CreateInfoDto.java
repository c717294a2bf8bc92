/*
 * Request body holding an IPv4 address and prefix length. Validation rejects a blank address and a
 * prefix outside 0 to 32.
 */
package com.brarilix.planner.controllers.model.subnet;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateInfoDto {
    @NotBlank
    private String ipAddress;
    @NotNull
    @Min(0)
    @Max(32)
    private Integer prefix;
}
