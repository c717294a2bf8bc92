package com.brarilix.planner.controllers.model.topology;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Ipv6Dto {
    private String address;
    private Integer prefix;
}
