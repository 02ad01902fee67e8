package com.ixroza.ant.graph;

/**
 * An edge linking two nodes.
 */
public interface Edge extends GraphElement {
  /**
   * Get the node at the start of this edge.
   */
  Node getFrom();

  /**
   * Get the node at the end of this edge.
   */
  Node getTo();

  /**
   * Get the type of this relationship.
   */
  String getType();
}
