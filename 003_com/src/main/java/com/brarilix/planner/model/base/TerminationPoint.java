/*
 * Connection point on a node within a network that may rest on supporting termination points. The
 * supporting set is created on the first add, and removing from an unset set returns false.
 * Identity comes from BaseId's equals and hashCode.
 */
package com.brarilix.planner.model.base;

import com.google.common.collect.Sets;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TerminationPoint<NODE extends Node<NETWORK>, NETWORK extends Network> extends BaseId {

  /**
   * Typed as plain Network although the constructor takes NETWORK, so setNetwork accepts any
   * Network.
   */
  protected Network network;
  protected NODE node;

  Set<TerminationPoint<NODE,NETWORK>> supportingTerminationPoints;

  public TerminationPoint(NETWORK network, NODE node) {
      this.network = network;
      this.node = node;
  }

  public NODE getNode(){
    return this.node;
  }

  public boolean addSupportingTerminationPoint(TerminationPoint<NODE, NETWORK> terminationPoint) {
    if(supportingTerminationPoints == null) {
      supportingTerminationPoints = Sets.newHashSet();
    }
    return supportingTerminationPoints.add(terminationPoint);
  }

  public boolean removeSupportingTerminationPoint(TerminationPoint<NODE, NETWORK> terminationPoint) {
    if(supportingTerminationPoints == null) {
      return false;
    }
    return supportingTerminationPoints.remove(terminationPoint);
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
