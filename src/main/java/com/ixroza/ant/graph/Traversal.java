package com.ixroza.ant.graph;

import java.util.Collection;
import java.util.Stack;

/**
 * Process a graph from a set of start nodes.
 * 
 */
public interface Traversal {
  /**
   * Traverse a set of nodes.
   */
  public Stack<Edge> traverse(Collection<Node> nodes);
}
