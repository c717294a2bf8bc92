/*
 * Builds a WebFlux filter chain with CSRF, basic auth and form login off, and every exchange
 * permitted at URL level. Access rests on method security. A custom context repository rebuilds
 * each request's authorities from the current license.
 */
package com.brarilix.suite;

import com.brarilix.suite.license.services.LicenseService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableReactiveMethodSecurity;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * The license gate: each request's authorities are the modules of the current license, plus
 * LICENSING and GLOBAL_SETTINGS, which no license grants and without which no license could be
 * installed. The controllers' @PreAuthorize checks them.
 */
@Configuration
@EnableWebFluxSecurity
@EnableReactiveMethodSecurity
public class SecurityConfig {

    @Bean
    public SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http, LicenseService licenseService) {
        return http
                .csrf(ServerHttpSecurity.CsrfSpec::disable)
                .httpBasic(ServerHttpSecurity.HttpBasicSpec::disable)
                .formLogin(ServerHttpSecurity.FormLoginSpec::disable)
                .securityContextRepository(new ServerSecurityContextRepository() {
                    // Nothing is stored, so every request loads a fresh context. A newly installed
                    // license therefore applies from the next request.
                    @Override
                    public Mono<Void> save(ServerWebExchange exchange, SecurityContext context) {
                        return Mono.empty();
                    }

                    @Override
                    public Mono<SecurityContext> load(ServerWebExchange exchange) {
                        // fromSupplier defers the license lookup until subscription, so it runs
                        // once per request rather than when the chain is built.
                        return Mono.fromSupplier(() -> licenseContext(licenseService));
                    }
                })
                .authorizeExchange(exchanges -> exchanges.anyExchange().permitAll())
                .build();
    }

    /**
     * Copies the license modules into a HashSet, which drops duplicates, and adds the two fixed
     * authorities. The principal is a fixed name with empty credentials, since the token only
     * carries authorities.
     */
    private static SecurityContext licenseContext(LicenseService licenseService) {
        Set<GrantedAuthority> authorities = new HashSet<>(licenseService.getLicense().getModules());
        authorities.add(BrarilixBackendModule.LICENSING);
        authorities.add(BrarilixBackendModule.GLOBAL_SETTINGS);
        // The three-argument constructor marks the token authenticated, which the @PreAuthorize
        // checks require before they look at authorities.
        return new SecurityContextImpl(new PreAuthenticatedAuthenticationToken("license", "", authorities));
    }
}
