/*
 * Holds a HiDiscovery scan's timeout and interface names, and turns them into one SCAN request for
 * the gateway.
 */
package com.brarilix.southbound.discovery.hidiscovery;

import com.brarilix.southbound.discovery.DiscoveryDefinition;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryCommand;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A HiDiscovery scan on the given network interfaces, waiting timeout ms for answers.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class HiDiscoveryScanDefinition extends DiscoveryDefinition {

  private int timeout;
  private List<String> networkInterfaces = new ArrayList<>();

  @Override
  public List<Request> toRequests() {
    var request = new HiDiscoveryRequest(HiDiscoveryCommand.SCAN);
    request.setTimeout(timeout);
    // The request gets its own copy of the list, so later changes to networkInterfaces do not
    // reach a request already built; an empty list is passed on as it is.
    request.setNetworkInterfaces(new ArrayList<>(networkInterfaces));
    return List.of(request);
  }
}
