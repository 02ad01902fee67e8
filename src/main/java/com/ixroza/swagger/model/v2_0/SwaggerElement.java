package com.ixroza.swagger.model.v2_0;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the fields of a Swagger object that its bean does not name, so that they are written back unchanged.
 */
public abstract class SwaggerElement {
  private Map<String, Object> others = new LinkedHashMap<String, Object>();

  @JsonAnyGetter
  public Map<String, Object> getOthers() {
    return others;
  }

  @JsonAnySetter
  public void setOther(String name, Object value) {
    others.put(name, value);
  }
}
