/*
 * Wraps a graph Node as a database index. The name, version and unique flag are string properties
 * on the node. The indexed columns are outgoing column edges that may carry an order property, and
 * the owning table is found through an incoming index edge. getColumn, setOrder and getOrder each
 * scan the column edges and stop at the first column whose name matches.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.NodeAccess;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * Node relationships are:
 *  column - Outgoing edges to the indexed columns. Each edge may have a
 *           property called "order".
 *  index - Incoming edge from the table owning this index.
 *
 * Node properties are;
 *  name - Name of the index
 *  version - Version of the index
 *  unique - (optional) True or false indicating if this index is unique.
 */
public class IndexNode implements NodeAccess {

  // ===== PREDEFINED PROPERTIES AND RELATIONSHIPS =======================

  private static final String NAME_PROP = "name";

  /**
   * Kept on the column edge, not on the column node, so the same column can have a different order
   * in each index.
   */
  private static final String ORDER_PROP = "order";

  private static final String UNIQUE_PROP = "unique";

  private static final String VERSION_PROP = "version";

  private static final String COLUMN_RELATIONSHIP = "column";

  private Node node;

  public IndexNode(Node node) {
    this.node = node;
  }

  public TableNode getTable() {
    // The index edge starts at the table; this reads it back and returns its source, or null when
    // there is none.
    Edge edge = node.getEdge(Node.Direction.IN, "index");
    if (edge != null) {
      return new TableNode(edge.getFrom());
    } else {
      return null;
    }
  }

  public Version getVersion() {
    // Text that Version.parseVersion cannot parse throws IllegalArgumentException here, not when
    // it is set.
    String version = (String)node.getProperty(VERSION_PROP);
    if (version != null) {
      return Version.parseVersion(version);
    } else {
      return null;
    }
  }
  
  public void setVersion(Version version) {
    node.setProperty(VERSION_PROP, version.toString());
  }
  
  public void setVersion(String version) {
    node.setProperty(VERSION_PROP, version);
  }
  
  public void setName(String name) {
    node.setProperty(NAME_PROP, name);
  }

  public String getName() {
    return (String)node.getProperty(NAME_PROP);
  }
  
  public void setUnique(Boolean unique) {
    node.setProperty(UNIQUE_PROP, unique.toString() );	
  }
  
  /**
   * Null when never set; otherwise true only for the text true, in any case.
   */
  public Boolean isUnique() {
	String value = (String)node.getProperty(UNIQUE_PROP);
	if (value != null) {
	  return Boolean.parseBoolean(value);
	} else {
      return null;
	}
  }

  public void addColumn(ColumnNode column) {
    node.addEdgeTo(column.getNode(),COLUMN_RELATIONSHIP  );
  }
  
  public void addColumn(ColumnNode column, String order) {
    // The order is set on the new edge itself, so it applies only to this column in this index.
    Edge  edge = node.addEdgeTo(column.getNode(),COLUMN_RELATIONSHIP);
    edge.setProperty(ORDER_PROP, order);
  }
  
  public ColumnNode[] getColumns() {
    Iterable<Edge> edges = node.getEdges(Node.Direction.OUT,COLUMN_RELATIONSHIP);
    if (edges != null) {
      List<ColumnNode> result = new ArrayList<ColumnNode>();
      for ( Edge edge : edges) {
        result.add( new ColumnNode(edge.getTo()));
      }
      return result.toArray(new ColumnNode[result.size()]);
    } else {
      return null;
    }
  }
  
  public ColumnNode getColumn(String name) {
    Iterable<Edge> edges = node.getEdges(Node.Direction.OUT, COLUMN_RELATIONSHIP);
    if (edges != null) {
      for (Edge edge : edges) {
        ColumnNode column = new ColumnNode(edge.getTo());
        // Columns with null names are skipped; if a name is listed twice, the first edge's column
        // is returned.
        if ((column.getName() != null) && column.getName().equals(name)) {
          return column;
        }
      }
    }
    return null;
  }
  
  /**
   * Does nothing when no column matches; only the first match is changed.
   */
  public void setOrder(String columnName, String order) {
    Iterable<Edge> edges = node.getEdges(Node.Direction.OUT, COLUMN_RELATIONSHIP);
    if (edges != null) {
      for (Edge edge : edges) {
        ColumnNode column = new ColumnNode(edge.getTo());
        if ((column.getName() != null) && column.getName().equals(columnName)) {
          edge.setProperty(ORDER_PROP, order);
          return;
        }
      }
    }
  }
  
  public String getOrder(String columnName) {
    Iterable<Edge> edges = node.getEdges(Node.Direction.OUT, COLUMN_RELATIONSHIP);
    if (edges != null) {
      for (Edge edge : edges) {
        ColumnNode column = new ColumnNode(edge.getTo());
        if ((column.getName() != null) && column.getName().equals(columnName)) {
          // Null either when no column matches or when the matching edge has no order.
          return (String)edge.getProperty(ORDER_PROP);
        }
      }
    }
    return null;
  }

  public Node getNode() {
    return node;
  }

  public void setNode(Node node) {
    this.node = node;
  }
}
