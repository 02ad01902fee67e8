/*
 * Wraps a graph Node as a foreign key. The name, version and on-delete-cascade flag are kept as
 * string properties. The key links to its source columns, its target columns and its target table
 * through outgoing edges labelled column, target_column and target_table. Every getter reads the
 * graph afresh, so several wrappers over one node see the same data.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.NodeAccess;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * Node properties are;
 *  VERSION - Optional version for this foreign key
 *  NAME - required name for this node
 */
public class ForeignKeyNode implements NodeAccess {

  private static final String VERSION_PROP = "version";
  
  private static final String NAME_PROP = "name";

  private static final String ON_DELETE_CASCADE_PROP = "on_delete_cascade";
  
  private static final String COLUMN_RELATIONSHIP = "column";
  
  private static final String TARGET_COLUMN_RELATIONSHIP = "target_column";
  
  private static final String TARGET_TABLE_RELATIONSHIP = "target_table";

  private Node node;

  public ForeignKeyNode(Node node) {
    this.node = node;
  }

  public Version getVersion() {
    // Version.parseVersion throws IllegalArgumentException on text it cannot parse, so a bad value
    // set through setVersion(String) fails here rather than when it is set.
    String version = (String)node.getProperty(VERSION_PROP);
    if (version != null) {
      return Version.parseVersion(version);
    } else {
      return null;
    }
  }
  
  public void addColumn(ColumnNode column) {
    node.addEdgeTo(column.getNode(),COLUMN_RELATIONSHIP  );
  }
  
  public ColumnNode[] getColumns() {
    // Columns come back in the order getEdges yields the edges; null edges give a null array, not
    // an empty one.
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
  
  public void addForeignColumn(ColumnNode column) {
    node.addEdgeTo(column.getNode(), TARGET_COLUMN_RELATIONSHIP);
  }
  
  public ColumnNode[] getForeignColumns() {
    Iterable<Edge> edges = node.getEdges(Node.Direction.OUT, TARGET_COLUMN_RELATIONSHIP);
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
  
  public void setForeignTable(TableNode table) {
    node.addEdgeTo(table.getNode(),TARGET_TABLE_RELATIONSHIP);  
  }

  public TableNode getForeignTable() {
    // Reads a single target_table edge; a missing edge gives null.
    Edge edge = node.getEdge(Node.Direction.OUT,TARGET_TABLE_RELATIONSHIP);
    if (edge != null) {
      return new TableNode(edge.getTo());
    } else {
      return null;
    }
  }
    
  public void setName(String name) {
    node.setProperty(NAME_PROP, name);
  }

  public String getName() {
    return (String)node.getProperty(NAME_PROP);
  }
  
  public void setVersion(Version version) {
    node.setProperty(VERSION_PROP, version.toString());
  }
  
  public void setVersion(String version) {
    node.setProperty(VERSION_PROP, version);
  }
  
  public void setOnDeleteCascade(Boolean value) { 
    // Stored as the text true or false; a null argument throws NullPointerException.
    node.setProperty(ON_DELETE_CASCADE_PROP, value.toString());
  }
  
  public Boolean isOnDeleteCascade() {
    // Three states: true, false, or null when never set. Any stored text other than true, ignoring
    // case, parses as false.
    String value = (String)node.getProperty(ON_DELETE_CASCADE_PROP);
    if (value != null) {
      return Boolean.parseBoolean(value);
    } else {
      return null;
    }
  }
  
  public Node getNode() {
    return node;
  }

  public void setNode(Node node) {
    this.node = node;
  }
}
