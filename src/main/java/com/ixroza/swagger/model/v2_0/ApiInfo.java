/*
 * Bean for the title and description of a Swagger info object. Any other info fields are kept in
 * SwaggerElement's map of extra fields.
 */
package com.ixroza.swagger.model.v2_0;

/**
 * The info object of a Swagger document.
 */
public class ApiInfo extends SwaggerElement {
  private String title;
  private String description;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
