/*
 * Request body with one password; Bean Validation rejects it when null or empty.
 */
package com.brarilix.explorer.controllers.model;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AccessPasswordDto {

    @NotEmpty
    private String password;
}
