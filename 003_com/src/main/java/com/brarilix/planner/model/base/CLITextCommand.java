/*
 * Command whose argument is quoted text, rendering as null when the value is null; Lombok's @Data
 * supplies getValue and getCommand for the interface.
 */
package com.brarilix.planner.model.base;

import java.util.function.Supplier;

import lombok.Data;
import lombok.ToString;

// Renders as: command "value"
@ToString
public @Data class CLITextCommand implements CLICommand{

  static final String TEXT_VALUE="%s \"%s\"";
  private String command;
  private String value;

  public CLITextCommand(String command, String value){
    this.command = command;
    this.value= value;
  }

  /**
   * The supplier is read once, at construction.
   */
  public CLITextCommand(String command, Supplier<String> value){
    this.command = command;
    this.value= value.get();
  }

  public static CLITextCommand create(String command, Supplier<String> value){
    return new CLITextCommand(command, value);
  }

  public static CLITextCommand create(String command, String value){
    return new CLITextCommand(command, value);
  }

  @Override
  public String toCliString() {
    // For example, command "description" with value "uplink" renders as description "uplink";
    // quotes inside the value are not escaped.
    return value==null ? null: TEXT_VALUE.formatted(command, value);
  }
}
