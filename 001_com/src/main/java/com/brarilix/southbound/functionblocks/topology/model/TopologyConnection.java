/*
 * Pairs two connectors into a link that is compared and hashed without regard to order, and
 * renders it as short or debug text.
 */
package com.brarilix.southbound.functionblocks.topology.model;

import java.util.Objects;

/**
 * A link between two connectors. It has no direction: A-B equals B-A, so a link reported by both
 * ends is found once.
 */
public class TopologyConnection {

  public final TopologyConnector connector1;
  public final TopologyConnector connector2;

  public TopologyConnection(TopologyConnector connector1, TopologyConnector connector2) {
    this.connector1 = connector1;
    this.connector2 = connector2;
  }

  public String toShortInfo() {
    return connector1.toShortInfo() + " <-> " + connector2.toShortInfo();
  }

  public String toDebugInfo() {
    // Reads each connector's host, so both connectors and their hosts must be non-null here.
    return "connection " + connector1.host.getDeviceId() + " " + connector1.port
        + " <-> " + connector2.host.getDeviceId() + " " + connector2.port;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TopologyConnection that)) {
      return false;
    }
    return Objects.equals(connector1, that.connector1) && Objects.equals(connector2, that.connector2)
        || Objects.equals(connector1, that.connector2) && Objects.equals(connector2, that.connector1);
  }

  @Override
  public int hashCode() {
    // A sum does not depend on order, so hashCode agrees with the symmetric equals: (A,B) and
    // (B,A) both hash to h(A)+h(B); a null connector counts as 0 and overflow just wraps.
    return Objects.hashCode(connector1) + Objects.hashCode(connector2);
  }
}
