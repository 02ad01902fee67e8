package com.ixroza.ant.graph;

/**
 * A node in the graph connected to other nodes by edges.
 */
public interface Node extends GraphElement {
  /**
   * The direction for relationships.
   */
  public static enum Direction {
    /**
     * In direction
     */
    IN,
    /**
     * Out direction.
     */
    OUT;
  }

  /**
   * Add a unidirectional edge over which other nodes can follow.
   *
   * @param to
   *            The other node in this pair.
   * @param type
   *            The type of relationship between the two nodes.
   * @return The generated edge.
   */
  Edge addEdgeTo (Node to, String type);

  /**
   * Get an iterable over all edges attached to this node.
   */
  Iterable<Edge> getEdges ();

  /**
   * Get an iterable over all edges of a certain direction attached to this
   * node.
   */
  Iterable<Edge> getEdges (Direction direction);

  /**
   * Get an iterable over all edges of a certain direction and type attached to
   * this node.
   */
  Iterable<Edge> getEdges (Direction direction, String type);

  /**
   * Get a single edge linked to this node of a certain direction and type.
   */
  Edge getEdge (Direction direction, String type);
}
