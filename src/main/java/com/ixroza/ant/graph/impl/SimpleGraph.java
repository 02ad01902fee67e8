/*
 * Keeps a directed property graph in memory. The graph owns a plain list of nodes, and each node
 * made by createNode is a SimpleNode that records every edge twice: in its own outgoing map and in
 * the target's incoming map, both keyed by edge type. Nodes and edges share the HashMap-backed
 * properties of SimpleElement. Removing an edge, or a node together with all its edges, unlinks
 * each edge from both maps, so the two sides stay mirror images.
 */
package com.ixroza.ant.graph.impl;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Graph;
import com.ixroza.ant.graph.GraphElement;
import com.ixroza.ant.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.IteratorUtils;

/**
 * Simple in-memory directed graph.
 */
public class SimpleGraph implements Graph {

  /**
   * getNodes returns this same list, and SimpleNode.remove shrinks it.
   */
  private List<Node> nodes = new ArrayList<Node> ();

  @Override
  public Node createNode () {
    Node result = new SimpleNode ();
    nodes.add (result);
    return result;
  }

  @Override
  public List<Node> getNodes () {
    return nodes;
  }

  private abstract class SimpleElement implements GraphElement {

    protected Map<String, Object> properties = new HashMap<String, Object> ();

    @Override
    public void setProperty (String name, Object value) {
      properties.put (name, value);
    }

    @Override
    public Object getProperty (String name) {
      return properties.get (name);
    }

    @Override
    public Iterable<String> getPropertyKeys () {
      // Each iterator call reads the current key set, so the iterable follows later setProperty
      // and removeProperty calls.
      return new Iterable<String> () {
        @Override
        public Iterator<String> iterator () {
          return properties.keySet ().iterator ();
        }
      };
    }

    @Override
    public Iterable<Object> getPropertyValues () {
      return new Iterable<Object> () {
        @Override
        public Iterator<Object> iterator () {
          return properties.values ().iterator ();
        }
      };
    }

    @Override
    public Object removeProperty (String name) {
      return properties.remove (name);
    }

    @Override
    public boolean containsProperty (String name) {
      return properties.containsKey (name);
    }

  }

  private class SimpleNode extends SimpleElement implements Node {
    
    /**
     * Maps edge type to a CopyOnWriteArrayList of edges ending here; ConcurrentHashMap rejects
     * null keys, so a null edge type fails with NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private Map<String, List<Edge>> incoming = new ConcurrentHashMap<String, List<Edge>> ();
    @SuppressWarnings("unchecked")
    private Map<String, List<Edge>> outgoing = new ConcurrentHashMap<String, List<Edge>> ();

    /**
     * Backs equals and hashCode, so node equality follows this per-instance random id rather than
     * properties.
     */
    private String id = UUID.randomUUID ().toString ();

    @Override
    public Edge addEdgeTo (Node to, String relationship) {
      // Create the edge.
      SimpleEdge edge = new SimpleEdge ();
      edge.from = this;
      edge.to = to;
      edge.type = relationship;

      // Add it to both nodes.
      addEdge (edge, this.outgoing);
      // The target must be a SimpleNode because its incoming map is reached through a cast; an
      // edge from a node to itself lands in both of its maps, so getEdges() yields it twice.
      addEdge (edge, ((SimpleNode) to).incoming);

      return edge;
    }

    /**
     * Creates a type's list on first use; SimpleEdge.remove drops emptied lists, so a key exists
     * only while an edge of that type does.
     */
    protected void addEdge (Edge edge, Map<String, List<Edge>> collection) {
      List<Edge> edges = collection.get (edge.getType ());
      if (edges == null) {
        edges = new CopyOnWriteArrayList<Edge> ();
        collection.put (edge.getType (), edges);
      }
      edges.add (edge);
    }

    /**
     * Returns the earliest added edge of the type that is still present, or null when the type has
     * no edges.
     */
    protected Edge getFirstEdge (String relationship,
        Map<String, List<Edge>> collection) {
      List<Edge> edges = collection.get (relationship);
      if (edges != null && !edges.isEmpty ()) {
        return edges.get (0);
      }
      return null;
    }

    /**
     * Takes one iterator per type list at call time and chains them; copy-on-write lists iterate
     * over snapshots, so later additions or removals are not seen.
     */
    @SuppressWarnings("unchecked")
    protected Iterator<Edge> getIterator (Map<String, List<Edge>> collection) {
      List<Iterator> iterators = new ArrayList<Iterator> ();
      for (List<Edge> edges : collection.values ()) {
        iterators.add (edges.iterator ());
      }
      return IteratorUtils.chainedIterator (iterators);
    }

    @Override
    public Iterable<Edge> getEdges () {
      return new Iterable<Edge> () {
        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Edge> iterator () {
          // Incoming edges come first, then outgoing; a fresh chain is built on each iterator
          // call.
          return IteratorUtils.chainedIterator (getIterator (incoming),
              getIterator (outgoing));
        }

      };
    }

    @Override
    public Iterable<Edge> getEdges (final Direction direction) {
      return new Iterable<Edge> () {
        @Override
        public Iterator<Edge> iterator () {
          // Any direction other than OUT, null included, reads the incoming map.
          return direction == Direction.OUT ? getIterator (outgoing)
              : getIterator (incoming);
        }
      };
    }

    @Override
    public Iterable<Edge> getEdges (final Direction direction,
        final String relationship) {
      return new Iterable<Edge> () {
        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Edge> iterator () {
          List<Edge> edges = direction == Direction.OUT ? outgoing
              .get (relationship) : incoming.get (relationship);
          if (edges != null) { return edges.iterator (); }
          return IteratorUtils.EMPTY_ITERATOR;
        }
      };
    }

    @Override
    public Edge getEdge (Direction direction, String type) {
      return direction == Direction.OUT ? getFirstEdge (type, outgoing)
          : getFirstEdge (type, incoming);
    }

    @Override
    public int hashCode () {
      return this.id.hashCode ();
    }

    @Override
    public boolean equals (Object obj) {
      return obj instanceof SimpleNode
          && ((SimpleNode) obj).id.equals (this.id);
    }

    @Override
    public String toString () {
      return "SimpleNode [" + id + "]:" + properties;
    }

    @Override
    public void remove () {
      // The loops below do not throw ConcurrentModificationException while edge.remove changes
      // these same collections, because map values are iterated weakly consistently and each list
      // iterator is a snapshot.
      nodes.remove(this);
      
      // Remove the edges.
      for (List<Edge> incomingEdges: incoming.values ()) {
        for (Edge edge: incomingEdges) {
          edge.remove ();
        }
      }
      for (List<Edge> outgoingEdges: outgoing.values ()) {
        for (Edge edge: outgoingEdges) {
          edge.remove ();
        }
      }
    }
  }

  private class SimpleEdge extends SimpleElement implements Edge {

    private Node from;
    private Node to;
    private String type;
    private String id = UUID.randomUUID ().toString ();

    @Override
    public Node getFrom () {
      return this.from;
    }

    @Override
    public Node getTo () {
      return this.to;
    }

    @Override
    public String getType () {
      return this.type;
    }

    @Override
    public boolean equals (Object obj) {
      return obj instanceof SimpleEdge && ((SimpleEdge) obj).id.equals (this.id);
    }

    @Override
    public int hashCode () {
      return this.id.hashCode ();
    }

    @Override
    public String toString () {
      return "SimpleEdge [" + id + "] from [" + from + "] to [" + to + "]";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void remove () {
      // Lists are searched by id-based equals; a type key whose list becomes empty is removed, and
      // a second call finds nothing and changes nothing.
      List<Edge> outgoing = ((SimpleNode) from).outgoing.get (this.type);
      if (outgoing != null) {
        outgoing.remove (this);
        if (outgoing.isEmpty ()) {
          ((SimpleNode) from).outgoing.remove (this.type);
        }
      }
      
      List<Edge> incoming = ((SimpleNode) to).incoming.get (this.type);
      if (incoming != null) {
        incoming.remove (this);
        if (incoming.isEmpty ()) {
          ((SimpleNode) to).incoming.remove (this.type);
        }
      }
    }
  }
}
