/*
 * Holds a Prosoft scan's timeout and interface names, and turns them into one SCAN request for the
 * gateway.
 */
package com.brarilix.southbound.discovery.prosoft;

import com.brarilix.southbound.discovery.DiscoveryDefinition;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.prosoft.ProsoftRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A Prosoft scan on the given network interfaces, ending timeout ms after the last answer.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ProsoftScanDefinition extends DiscoveryDefinition {

  private long timeout;
  private List<String> networkInterfaces = new ArrayList<>();

  @Override
  public List<Request> toRequests() {
    var request = new ProsoftRequest(ProsoftRequest.Command.SCAN);
    request.setTimeout(timeout);
    // The request gets a copy of the interface list, so later edits to this definition do not
    // change a request already built.
    request.setNetworkInterfaces(new ArrayList<>(networkInterfaces));
    return List.of(request);
  }
}
