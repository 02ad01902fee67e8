/*
 * The root of a Swagger 2.0 document, holding the info object and the path items keyed by path.
 * Other top-level fields go to SwaggerElement's map of extra fields.
 */
package com.ixroza.swagger.model.v2_0;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Swagger 2.0 document.
 */
public class Swagger extends SwaggerElement {
  private ApiInfo info;
  /**
   * A LinkedHashMap keeps the paths in the order they were added.
   */
  private Map<String, PathItem> paths = new LinkedHashMap<String, PathItem>();

  public ApiInfo getInfo() {
    return info;
  }

  public void setInfo(ApiInfo info) {
    this.info = info;
  }

  public Map<String, PathItem> getPaths() {
    return paths;
  }

  public void setPaths(Map<String, PathItem> paths) {
    this.paths = paths;
  }
}
