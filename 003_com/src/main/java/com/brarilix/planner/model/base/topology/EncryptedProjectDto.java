package com.brarilix.planner.model.base.topology;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An exported project: the Base64 text and the password it was encrypted with.
 */
@Data
@NoArgsConstructor
public class EncryptedProjectDto {
    @NotBlank
    private String content;
    @NotBlank
    private String password;
}
