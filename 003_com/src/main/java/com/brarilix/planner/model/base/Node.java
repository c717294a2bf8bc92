/*
 * Node in a network, typed by its network class, that may rest on supporting nodes of the same
 * network type; equals and hashCode are delegated to BaseId.
 */
package com.brarilix.planner.model.base;

import com.google.common.collect.Sets;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Node<NETWORK extends Network> extends BaseId {

  private NETWORK network;
  private Set<Node<NETWORK>> supportingNodes = null;

  protected Node() {
  }

  public Node(NETWORK network) {
    this.network = network;
  }

  public boolean addSupportingNode(Node<NETWORK> supportingNode) {
    if(supportingNodes == null) {
      supportingNodes = Sets.newHashSet();
    }
    return supportingNodes.add(supportingNode);
  }

  /**
   * Removal never creates the set: with no set it returns false, whereas adding creates the set on
   * first use.
   */
  public boolean removeSupportingNode(Node<NETWORK> supportingNode) {
    return supportingNodes != null && supportingNodes.remove(supportingNode);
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
