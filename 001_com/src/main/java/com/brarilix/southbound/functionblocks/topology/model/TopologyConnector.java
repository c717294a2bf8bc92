package com.brarilix.southbound.functionblocks.topology.model;

import lombok.EqualsAndHashCode;

/**
 * One end of a connection: a host and its port.
 */
@EqualsAndHashCode
public class TopologyConnector {

  private static final String UNAVAILABLE_MEDIA_TYPE = "Unavailable";

  public final TopologyHost host;
  public final TopologyPort port;

  public TopologyConnector(TopologyHost host, TopologyPort port) {
    this.host = host;
    this.port = port;
  }

  /**
   * For a port known only by its description: index unknown (-1), no speed, module and port 0.
   */
  public TopologyConnector(TopologyHost host, String portDescr) {
    this(host, new TopologyPort(-1, -1, null, portDescr, 0.0, UNAVAILABLE_MEDIA_TYPE, 0, 0));
  }

  String toShortInfo() {
    return host.getSysName() + ":" + port.getLldpLocPortDesc();
  }
}
