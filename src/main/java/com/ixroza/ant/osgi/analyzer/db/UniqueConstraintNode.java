/*
 * Wraps a graph Node as a table's unique constraint. Its name is the node's "name" property, and
 * each constrained column is linked by an outgoing "column" edge. TableNode attaches it through a
 * "unique_constraint" edge.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.Node.Direction;
import com.ixroza.ant.graph.NodeAccess;

import java.util.ArrayList;
import java.util.List;

public class UniqueConstraintNode implements NodeAccess {
  private static final String NAME_PROP = "name";
  private static final String COLUMN_RELATIONSHIP = "column";
  
  private Node node;
  
  public UniqueConstraintNode(Node node) {
    this.node  =node;
  }

  public void addColumn(ColumnNode column) {
    node.addEdgeTo(column.getNode(), COLUMN_RELATIONSHIP);
  }
  
  /**
   * Each call wraps the current edge targets in new ColumnNode objects. Returns null, not an empty
   * array, when the graph gives no edge set.
   */
  public ColumnNode[] getColumns() {
    Iterable<Edge> edges = node.getEdges(Direction.OUT, COLUMN_RELATIONSHIP);
    if (edges != null) {
      List<ColumnNode> result = new ArrayList<ColumnNode>();
      for (Edge edge : edges) {
        result.add(new ColumnNode(edge.getTo()));
      }
      return result.toArray(new ColumnNode[result.size()]);
    }
    return null;
  }
  
  
  
  public void setName(String name) {
    node.setProperty(NAME_PROP, name);
  }
  
  public String getName() {
    return (String)node.getProperty(NAME_PROP);
  }
  

  
  @Override
  public Node getNode() {
    return node;
  }
  

  @Override
  public void setNode(Node n) {
    this.node = n;
  }
  
 
  
}
