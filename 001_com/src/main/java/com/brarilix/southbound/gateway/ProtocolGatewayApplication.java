/*
 * Starts the Spring Boot application and imports ProtocolGatewayConfig explicitly, so its static
 * TLS setup and WebClient beans are registered with the scanned components.
 */
package com.brarilix.southbound.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import(ProtocolGatewayConfig.class)
public class ProtocolGatewayApplication {

  public static void main(String[] args) {
    SpringApplication.run(ProtocolGatewayApplication.class, args);
  }
}
