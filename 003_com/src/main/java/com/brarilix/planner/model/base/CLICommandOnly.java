/*
 * Flag-style command with no argument that renders as the bare command text when active and as
 * null otherwise; getValue returns the command itself.
 */
package com.brarilix.planner.model.base;

import java.util.function.Supplier;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.BooleanUtils;

@ToString
public @Data class CLICommandOnly implements CLICommand {

  private String command;
  private Boolean isActive;

  public CLICommandOnly(String command, boolean isActive){
    this.command = command;
    this.isActive = isActive;
  }

  /**
   * The supplier is evaluated once here, and a null result leaves isActive null, which toCliString
   * treats as inactive.
   */
  public CLICommandOnly(String command, Supplier<Boolean> isActive){
    this.command = command;
    this.isActive = isActive.get();
  }

  public static CLICommandOnly create(String command, Supplier<Boolean> isActive){
    return new CLICommandOnly(command, isActive);
  }

  /**
   * This overload unboxes into the boolean constructor, so a null isActive throws
   * NullPointerException.
   */
  public static CLICommandOnly create(String command, Boolean isActive){
    return new CLICommandOnly(command, isActive);
  }

  public static CLICommandOnly create(String command){
    return new CLICommandOnly(command, true);
  }

  @Override
  public String toCliString() {
    return BooleanUtils.isTrue(isActive)? command: null;
  }

  @Override
  public String getValue() {
    return command;
  }
}
