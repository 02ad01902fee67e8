package com.ixroza.ant.osgi.xmlschema;

/**
 * A named property of a type: an attribute or a child element.
 */
public class PropertyModel {
  private String name;
  private TypeModel type;
  private boolean required;
  
  public PropertyModel(String name, TypeModel type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return this.name;
  }

  public TypeModel getType() {
    return this.type;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }
}
