package com.brarilix.suite;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.HandlerTypePredicate;
import org.springframework.web.reactive.config.PathMatchConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;

/**
 * Path prefixes of the parts' controllers: the planner's and the explorer's are those in the
 * package of their ControllerMarker.
 */
@Configuration
public class WebConfig implements WebFluxConfigurer {

    @Override
    public void configurePathMatching(PathMatchConfigurer configurer) {
        configurer.addPathPrefix("/api/v1/suite", HandlerTypePredicate.forBasePackage("com.brarilix.suite"));
        configurer.addPathPrefix("/api/v1", HandlerTypePredicate.forBasePackageClass(com.brarilix.planner.controllers.ControllerMarker.class));
        configurer.addPathPrefix("/api/v1/explorer", HandlerTypePredicate.forBasePackageClass(com.brarilix.explorer.controllers.ControllerMarker.class));
    }
}
