/*
 * Command with an optional argument, rendered as the command and value joined by a space. When no
 * value is present, both toCliString and getValue return null.
 */
package com.brarilix.planner.model.base;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.ToString;

@ToString
public class CLIChoiceCommand implements CLICommand {

  static final String CHOICE_VALUE="%s %s";

  private String command;
  private Optional<String> value;

  public CLIChoiceCommand(String command, String value) {
    this.command = command;
    this.value = Optional.ofNullable(value);
  }

  /**
   * Expects a non-null Optional, because toCliString calls map on the stored field.
   */
  public CLIChoiceCommand(String command, Optional<String> value) {
    this.command = command;
    this.value = value;
  }

  /**
   * The supplier is read once at construction, so later changes behind it are not seen; a null
   * result becomes an empty Optional.
   */
  public CLIChoiceCommand(String command, Supplier<String> value) {
    this.command = command;
    this.value = Optional.ofNullable(value.get());
  }

  public static CLIChoiceCommand create(String command, Supplier<String> value) {
    return new CLIChoiceCommand(command, value);
  }

  public static CLIChoiceCommand create(String command, Optional<String> value) {
    return new CLIChoiceCommand(command, value);
  }

  public static CLIChoiceCommand create(String command, String value) {
    return new CLIChoiceCommand(command, value);
  }

  @Override
  public String toCliString() {
    // For example, command "mode" with value "trunk" renders as "mode trunk".
    return value.map(v -> CHOICE_VALUE.formatted(command, v)).orElse(null);
  }

  @Override
  public String getValue() {
    return value.orElse(null);
  }

  @Override
  public String getCommand() {
    return command;
  }
}
