/*
 * Wraps the CLI upload info handed to the upload function block.
 */
package com.brarilix.southbound.functionblocks.uploadcli;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CLIDto {
  private CliUploadInfo cliUploadInfo;
}
