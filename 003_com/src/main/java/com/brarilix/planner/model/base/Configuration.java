/*
 * Groups CLI commands with a name, device name and IPv4 address; @Singular lets the builder add
 * commands one at a time or in bulk.
 */
package com.brarilix.planner.model.base;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder(builderClassName = "ConfigurationBuilder", toBuilder = false)
public class Configuration {

  private UUID id;
  private String name;
  private String deviceName;
  private String ipV4Address;

  @Singular
  private List<CLICommand> commands;
}
