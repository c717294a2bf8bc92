/*
 * Request body holding one password, which validation rejects when null, empty or whitespace only.
 */
package com.brarilix.planner.model.base.topology;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PasswordDto {
    @NotBlank
    private String password;
}
