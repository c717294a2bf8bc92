/*
 * Generic link from a source to a destination termination point in a network, which may rest on
 * supporting links. Equality and hash code are delegated to BaseId, so endpoints and network take
 * no part in them.
 */
package com.brarilix.planner.model.base;

import com.google.common.collect.Sets;
import com.brarilix.planner.model.base.topology.Device;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Link<I extends TerminationPoint<?extends Device, ? extends Network>> extends BaseId {

  protected Network network;
  protected I destination;
  protected I source;
  private Set<Link<?>> supportingLinks;

  public Link(Network network, I source, I destination) {
      this.network = network;
      this.source = source;
      this.destination = destination;
  }

  protected Link() {
  }


    /**
     * The supporting set is created lazily by both add and remove, so getSupportingLinks returns
     * null until one of them is called.
     */
    public boolean addSupportingLink(Link<I> link) {
    if(supportingLinks == null) {
      supportingLinks = Sets.newHashSet();
    }
    return supportingLinks.add(link);
  }

  public boolean removeSupportingLink(Link<I> link) {
    if(supportingLinks == null) {
      supportingLinks = Sets.newHashSet();
    }
    return supportingLinks.remove(link);
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
