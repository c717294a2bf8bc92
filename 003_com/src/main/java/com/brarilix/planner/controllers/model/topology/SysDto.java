package com.brarilix.planner.controllers.model.topology;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * System data of a device in the version 1 project format.
 */
@Data
@NoArgsConstructor
public class SysDto {
    private String name;
    private String contact;
    private String location;
}
