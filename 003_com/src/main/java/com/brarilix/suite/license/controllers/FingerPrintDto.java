package com.brarilix.suite.license.controllers;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The system fingerprint (lock code) as a JSON object.
 */
@Data
@AllArgsConstructor
public class FingerPrintDto {
  private String fingerprint;
}
