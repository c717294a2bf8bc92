/*
 * Holds the uploaded firmware file part and the flag allowing unsigned firmware, both sent along.
 */
package com.brarilix.southbound.functionblocks.uploadfirmware;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.http.codec.multipart.FilePart;

@Data
@AllArgsConstructor
public class FirmwareDto {
  private FilePart file;
  private boolean allowUnsignedFirmware;
}
