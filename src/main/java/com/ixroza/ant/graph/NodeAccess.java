package com.ixroza.ant.graph;

/**
 * Gives access to a node held by some object.
 */
public interface NodeAccess {
  /**
   * Get the node at this access.
   */
  public Node getNode();

  /**
   * Set the node at this access.
   */
  public void setNode(Node node);
}
