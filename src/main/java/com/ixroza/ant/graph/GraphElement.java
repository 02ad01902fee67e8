package com.ixroza.ant.graph;

/**
 * Something which has properties.
 */
public interface GraphElement {

  /**
   * Set the value of a property.
   */
  public void setProperty(String name, Object value);

  /**
   * Get the value of a property.
   */
  public Object getProperty(String name);
  
  /**
   * Get an iterable over the properties available.
   */
  public Iterable<String> getPropertyKeys();

  /**
   * Get an iterable over the property values available.
   */
  public Iterable<Object> getPropertyValues();

  /**
   * Remove a property.
   */
  public Object removeProperty(String name);

  /**
   * Check whether the element has a property defined.
   */
  public boolean containsProperty(String name);

  /**
   * Remove this element from the graph.
   */
  public void remove();

}
