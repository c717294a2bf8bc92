/*
 * Common shape of CLI entries: rendered text, argument value, command keyword.
 */
package com.brarilix.planner.model.base;

public interface CLICommand {

  String toCliString();
  String getValue();
  String getCommand();
}
