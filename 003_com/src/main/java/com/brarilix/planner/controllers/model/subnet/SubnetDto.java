package com.brarilix.planner.controllers.model.subnet;

import com.brarilix.planner.model.base.BaseId;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash come from BaseId, so copies of one subnet are equal.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class SubnetDto extends BaseId {
    private String name;
    private String description;
    private Integer vlanId;
    @Valid
    private IPv4DataDto ipv4Data;
    private Map<UUID, String> members;
    private Map<String, Object> properties;
}
