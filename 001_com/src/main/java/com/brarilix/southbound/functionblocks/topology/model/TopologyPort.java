package com.brarilix.southbound.functionblocks.topology.model;

import lombok.Value;

/**
 * A port of a topology host. ifIndex -1 means unknown; ifSpeed is in Mbit/s.
 */
@Value
public class TopologyPort {
  int ifIndex;
  int lldpLocPortNum;
  String lldpPortId;
  String lldpLocPortDesc;
  double ifSpeed;
  String mediaType;
  int moduleNo;
  int portNo;
}
