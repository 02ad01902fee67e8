package com.ixroza.ant.graph;

import java.util.List;

/**
 * A graph of nodes linked by directed edges.
 */
public interface Graph {

  /**
   * Create a new node in the graph.
   */
  Node createNode();

  /**
   * Get a list of all nodes in the graph.
   */
  List<Node> getNodes();
}
