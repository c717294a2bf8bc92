package com.brarilix.southbound.discovery;

import com.brarilix.southbound.gateway.protocol.Request;

import java.util.List;

/**
 * What a discovery looks for; each kind becomes the gateway requests of its protocol.
 */
public abstract class DiscoveryDefinition {

  public abstract List<Request> toRequests();
}
