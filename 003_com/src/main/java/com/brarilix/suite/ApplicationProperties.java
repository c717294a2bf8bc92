package com.brarilix.suite;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The suite's own settings (prefix {@code suite}).
 */
@Data
@Component
@ConfigurationProperties(prefix = "suite")
public class ApplicationProperties {

    /** Sent as X-API-Key when the explorer calls the planner. */
    private String apiKey;

    /** How many devices the planner takes; -1 is unlimited. */
    private int plannerNodes = -1;
}
