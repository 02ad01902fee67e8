package com.ixroza.wsdl.http;

import javax.wsdl.extensions.UnknownExtensibilityElement;

/**
 * A parameter of an HTTP operation: its kind (path, query, header, form, matrix, cookie or entity)
 * and the input message part that it fills.
 */
public class HttpParameter {
  private UnknownExtensibilityElement element;

  public HttpParameter(UnknownExtensibilityElement element) {
    this.element = element;
  }

  public String getType() {
    return element.getElement().getAttribute("kind");
  }

  public String getPart() {
    return element.getElement().getAttribute("part");
  }

  public UnknownExtensibilityElement getElement() {
    return element;
  }
}
