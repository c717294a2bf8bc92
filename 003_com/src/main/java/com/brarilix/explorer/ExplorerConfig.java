/*
 * Registers beans from this package and the southbound application's package in one context,
 * keeping out the southbound application class, SouthboundController and two gateway classes
 * matched by fully qualified name, so only the remaining components of those packages are created.
 */
package com.brarilix.explorer;

import com.brarilix.southbound.SouthboundAbstractionLayerApplication;
import com.brarilix.southbound.SouthboundController;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

@Configuration
@ComponentScan(basePackageClasses={ExplorerConfig.class, SouthboundAbstractionLayerApplication.class},
        excludeFilters={
                @ComponentScan.Filter(type=FilterType.ASSIGNABLE_TYPE,
                        classes={SouthboundAbstractionLayerApplication.class, SouthboundController.class}),
                @ComponentScan.Filter(type=FilterType.REGEX,
                        pattern="com\\.brarilix\\.southbound\\.gateway\\.(ProtocolGatewayController|ProtocolGatewayApplication)")
        })
public class ExplorerConfig {

}
