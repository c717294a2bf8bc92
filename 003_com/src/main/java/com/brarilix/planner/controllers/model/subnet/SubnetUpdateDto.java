/*
 * Request body for changing an existing subnet. The subnet is named by its required id, and the
 * other fields mirror SubnetCreateDto.
 */
package com.brarilix.planner.controllers.model.subnet;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubnetUpdateDto {
    @NotNull
    private UUID id;
    private String name;
    private String description;
    private Integer vlanId;
    @Valid
    private Ipv4DataModifyDto ipv4Data;
    private Map<UUID, String> members;
    private Map<String, Object> properties;
}
