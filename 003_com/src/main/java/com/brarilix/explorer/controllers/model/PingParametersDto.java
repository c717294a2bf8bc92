package com.brarilix.explorer.controllers.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Both may be null; the ping then uses its defaults.
 */
@Data
@NoArgsConstructor
public class PingParametersDto {

    private Long timeout;
    private Integer count;
}
