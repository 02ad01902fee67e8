/*
 * Wraps a graph Node as a database table. Name, version and a defined flag are node properties,
 * and columns, indexes, unique constraints, foreign keys, the primary key and a sequence hang off
 * it as outgoing edges, each with its own relationship label. Every getter builds new wrapper
 * objects around the edge targets, so wrappers hold no state beyond their node. Lookups by name
 * scan the edges one by one and return the first match, and the remove methods and single-valued
 * setters call remove on the target node itself.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.Node.Direction;
import com.ixroza.ant.graph.NodeAccess;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

public class TableNode implements NodeAccess {

  protected static final String VERSION_PROP = "version";
  protected static final String NAME_PROP = "name";
  
  protected static final String COLUMN_RELATIONSHIP = "column";
  protected static final String PK_RELATIONSHIP = "primary_key";
  protected static final String FK_RELATIONSHIP = "foreign_key";
  protected static final String UNIQUE_CONSTRAINT_RELATIONSHIP = "unique_constraint";
  protected static final String INDEX_RELATIONSHIP = "index";
  
  protected static final String SEQUENCE_RELATIONSHIP = "sequence";
  
  protected static final String DEFINED_PROP = "defined";
  
  private Node node;
  
  
  public TableNode(Node node) {
    this.node = node;
  }
  
  /**
   * removes all outgoing edges of this table.
   */
  public void clear()  {
    // Only the edges are removed here; the column, key and index nodes they pointed to are left
    // alone.
    Iterable<Edge> out = node.getEdges(Direction.OUT);
    if (out != null) {
      for (Edge edge : out) {
        edge.remove();
      }
    }
  }
  
  
  /**
   * Stored as a string such as "1.2.0" and parsed again on each call. Version.parseVersion throws
   * IllegalArgumentException on a malformed string.
   */
  public Version getVersion() {
    String version =  (String)node.getProperty(VERSION_PROP);
    if (version != null) {
      return Version.parseVersion(version);
    }
    return null;
  }
  
  public void setVersion(Version version) {
    // A null Version leaves any earlier value in place, unlike setVersion(String), which stores
    // its argument as given.
    if (version != null) {
      node.setProperty(VERSION_PROP, version.toString());
    }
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
  
  public void addColumn(ColumnNode column) {
    node.addEdgeTo(column.getNode(), COLUMN_RELATIONSHIP);
  }
  
  public void addIndex(IndexNode index) {
    node.addEdgeTo(index.getNode(), INDEX_RELATIONSHIP);
  }
  
  public IndexNode[] getIndexes() {
    Iterable<Edge> edges = node.getEdges(Direction.OUT, INDEX_RELATIONSHIP);
    if (edges != null) {
      List<IndexNode> result = new ArrayList<IndexNode>();
      for (Edge edge : edges) {
        result.add(new IndexNode(edge.getTo()));
      }
      return result.toArray(new IndexNode[result.size()]);
    }
    return null;
  }
  
  /**
   * Index nodes without a name are skipped, and equals(null) is false, so getIndex(null) always
   * returns null.
   */
  public IndexNode getIndex(String name) {
    Iterable<Edge> edges = node.getEdges(Direction.OUT, INDEX_RELATIONSHIP);
    if (edges != null) {
      for (Edge edge : edges) {
        IndexNode result = new IndexNode(edge.getTo());
        if (result.getName() != null && result.getName().equals(name)) {
          return result;
        }
      }
    }
    return null;
  }
  
  public void addUniqueConstraint(UniqueConstraintNode constraint) {
    node.addEdgeTo(constraint.getNode(), UNIQUE_CONSTRAINT_RELATIONSHIP);
  }
  
  public UniqueConstraintNode[] getUniqueConstraints() {
    Iterable<Edge> edges = node.getEdges(Direction.OUT, UNIQUE_CONSTRAINT_RELATIONSHIP);
    if (edges != null) {
      List<UniqueConstraintNode> result = new ArrayList<UniqueConstraintNode>();
      for (Edge edge : edges) {
        result.add(new UniqueConstraintNode(edge.getTo()));
      }
      return result.toArray(new UniqueConstraintNode[result.size()]);
    }
    return null;
  }
  
  

  public void addForeignKey(ForeignKeyNode key) {
    node.addEdgeTo(key.getNode(), FK_RELATIONSHIP);
  }

  /**
   * Removes the foreign key's own node, found by name, and returns false when no key has that
   * name.
   */
  public boolean removeForeignKey(String name) {
    ForeignKeyNode old = getForeignKey(name);
    if (old != null) {
      old.getNode().remove();
      return true;
    }
    return false;
  }
  
  public boolean removeIndex(String name) {
    IndexNode old = this.getIndex(name);
    if (old != null) {
      old.getNode().remove();
      return true;
    }
    return false;
  }
  
  public boolean removeColumn(String name) {
    ColumnNode old = getColumn(name);
    if (old != null) {
      old.getNode().remove();
      return true;
    }
    return false;
  }
  
  public ForeignKeyNode[] getForeignKeys() {
    Iterable<Edge> edges = node.getEdges(Direction.OUT, FK_RELATIONSHIP);
    if (edges != null) {
      List<ForeignKeyNode> result = new ArrayList<ForeignKeyNode>();
      for (Edge edge : edges) {
        result.add(new ForeignKeyNode(edge.getTo()));
      }
      return result.toArray(new ForeignKeyNode[result.size()]);
    }
    return null;
  }
  
  public ForeignKeyNode getForeignKey(String name) {
    Iterable<Edge> edges = node.getEdges(Direction.OUT, FK_RELATIONSHIP);
    if (edges != null) {
      for (Edge edge : edges) {
        ForeignKeyNode result = new ForeignKeyNode(edge.getTo());
        if (result.getName() != null && result.getName().equals(name)) {
          return result;
        }
      }
    }
    return null;
  }
  
  
  /**
   * Reads a single "primary_key" edge. setPrimaryKey keeps at most one by removing the old key
   * first.
   */
  public PrimaryKeyNode getPrimaryKey() {
    Edge edge = node.getEdge(Direction.OUT, PK_RELATIONSHIP);
    if (edge != null) {
      return new PrimaryKeyNode(edge.getTo());
    }
    return null;
  }
  
  /**
   * Removing the old key node before adding the new edge keeps getPrimaryKey from seeing two keys.
   * pk must not be null, because getNode is called on it.
   */
  public void setPrimaryKey(PrimaryKeyNode pk) {
    PrimaryKeyNode old = getPrimaryKey();
    if (old != null) {
      old.getNode().remove();
    }
    node.addEdgeTo(pk.getNode(), PK_RELATIONSHIP);
  }
  
  /**
   * returns true if a pk was removed.
   */
  public boolean removePrimaryKey() {
    PrimaryKeyNode old = getPrimaryKey();
    if (old != null) {
      old.getNode().remove();
      return true;
    }
    return false;
  }
  
  
  public SequenceNode getSequence() {
    Edge edge = node.getEdge(Direction.OUT, SEQUENCE_RELATIONSHIP);
    if (edge != null) {
      return new SequenceNode(edge.getTo());
    }
    return null;
  }
  
  
  /**
   * Follows the same replace-then-add rule as setPrimaryKey, applied to the "sequence" edge.
   */
  public void setSequence(SequenceNode sequence) {
    SequenceNode old = getSequence();
    if (old != null) {
      old.getNode().remove();
    }
    node.addEdgeTo(sequence.getNode(), SEQUENCE_RELATIONSHIP);
  }
  
  
  /**
   * The name match is case-sensitive and nameless columns never match, so getColumn(null) returns
   * null. SchemaDiff uses a null result here to treat a column as new.
   */
  public ColumnNode getColumn(String name) {
    Iterable<Edge> edges = node.getEdges(Direction.OUT, COLUMN_RELATIONSHIP);
    if (edges != null) {
      for (Edge edge : edges) {
        ColumnNode column = new ColumnNode(edge.getTo());
        if (column.getName() != null && column.getName().equals(name)) {
          return column;
        }
      }
    }
    return null;
  }
  
  public Node getNode() {
    return node;
  }
  
  public void setNode(Node n) {
    this.node = n;
  }

  /**
   * A missing property reads as false. Boolean.valueOf gives true only for "true" in any letter
   * case, so any other stored text also reads as false.
   */
  public boolean isDefined() {
    String defined =  (String)node.getProperty(DEFINED_PROP);
    return defined == null ? false : Boolean.valueOf(defined);
  }
  
  /**
   * Stored as the text "true" or "false", which isDefined parses back.
   */
  public void setDefined(boolean defined) {
    node.setProperty(DEFINED_PROP, Boolean.toString(defined));
  }
  
  
}
