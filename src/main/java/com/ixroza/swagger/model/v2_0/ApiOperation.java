/*
 * Bean for an operation's operationId and description. Every other field of the operation, such as
 * parameters or responses, passes through SwaggerElement's map of extra fields.
 */
package com.ixroza.swagger.model.v2_0;

/**
 * An operation of a Swagger path item.
 */
public class ApiOperation extends SwaggerElement {
  private String operationId;
  private String description;

  public String getOperationId() {
    return operationId;
  }

  public void setOperationId(String operationId) {
    this.operationId = operationId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
