/*
 * Holds one optional operation for each HTTP method that a Swagger 2.0 path item can carry: get,
 * put, post, delete, head, options and patch. A null field means the path has no operation for
 * that method. Other path item fields are kept in SwaggerElement's map of extra fields.
 */
package com.ixroza.swagger.model.v2_0;

/**
 * The operations of one Swagger path.
 */
public class PathItem extends SwaggerElement {
  /**
   * Each property name, taken from its getter, matches the Swagger key for that method, such as
   * get or post.
   */
  private ApiOperation get;
  private ApiOperation put;
  private ApiOperation post;
  private ApiOperation delete;
  private ApiOperation head;
  private ApiOperation options;
  private ApiOperation patch;

  public ApiOperation getGet() {
    return get;
  }

  public void setGet(ApiOperation get) {
    this.get = get;
  }

  public ApiOperation getPut() {
    return put;
  }

  public void setPut(ApiOperation put) {
    this.put = put;
  }

  public ApiOperation getPost() {
    return post;
  }

  public void setPost(ApiOperation post) {
    this.post = post;
  }

  public ApiOperation getDelete() {
    return delete;
  }

  public void setDelete(ApiOperation delete) {
    this.delete = delete;
  }

  public ApiOperation getHead() {
    return head;
  }

  public void setHead(ApiOperation head) {
    this.head = head;
  }

  public ApiOperation getOptions() {
    return options;
  }

  public void setOptions(ApiOperation options) {
    this.options = options;
  }

  public ApiOperation getPatch() {
    return patch;
  }

  public void setPatch(ApiOperation patch) {
    this.patch = patch;
  }
}
