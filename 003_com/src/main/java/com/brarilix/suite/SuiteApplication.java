package com.brarilix.suite;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * The suite backend: scans this package and imports the configurations of the other parts.
 */
@SpringBootApplication
@Import({
        com.brarilix.planner.PlannerConfig.class,
        com.brarilix.explorer.ExplorerConfig.class,
})
public class SuiteApplication {

    public static void main(String[] args) {
        SpringApplication.run(SuiteApplication.class, args);
    }
}
