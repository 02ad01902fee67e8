/*
 * Wraps a graph Node as a sequence, keeping only its name as the node's "name" property. TableNode
 * links to it through a "sequence" edge.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.NodeAccess;

public class SequenceNode implements NodeAccess {

  private static final String NAME_PROP = "name";
  private Node node;
  
  public SequenceNode(Node node) {
    this.node = node;
  }
  
  @Override
  public Node getNode() {
    return node;
  }
  
  @Override
  public void setNode(Node n) {
    this.node = n;
  }
  
  public void setName(String name) {
    getNode().setProperty(NAME_PROP, name);
  }
  
  public String getName() {
    return (String)node.getProperty(NAME_PROP);
  }
}
