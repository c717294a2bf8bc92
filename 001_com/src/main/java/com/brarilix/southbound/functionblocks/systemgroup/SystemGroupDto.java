package com.brarilix.southbound.functionblocks.systemgroup;

import lombok.Data;

@Data
public class SystemGroupDto {
  private String systemName;
  private String systemLocation;
  private String systemContact;
  /**
   * As the device reports it (sysUpTime).
   */
  private Long systemUpTime;
}
