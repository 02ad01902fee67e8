/*
 * Reads the HTTP details of one WSDL binding operation. The method comes from an operation element
 * in WSDLInspector.NS, the location from the standard http:operation element, and the parameters
 * from param elements of NS in the binding input. The port type operation is wrapped only when
 * getOperation asks for it.
 */
package com.ixroza.wsdl.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPOperation;

/**
 * A binding operation with its HTTP method, location and parameters.
 */
public class HttpOperation {
  private BindingOperation operation;

  public HttpOperation(BindingOperation operation) {
    this.operation = operation;
  }

  public BindingOperation getBindingOperation() {
    return operation;
  }

  public HttpPortTypeOperation getOperation() {
    return operation.getOperation() == null ? null : new HttpPortTypeOperation(operation.getOperation());
  }

  public String getHttpMethod() {
    // Only the first matching element is read. With no such element the result is null, and an
    // element without the method attribute gives an empty string.
    for (UnknownExtensibilityElement element : WSDLInspector.find(operation.getExtensibilityElements(), "operation")) {
      return element.getElement().getAttribute("method");
    }
    return null;
  }

  public List<String> getLocations() {
    HTTPOperation http = WSDLInspector.find(operation.getExtensibilityElements(), HTTPOperation.class);
    // At most one location is returned: a one-element list when an http:operation is present, and
    // an empty list otherwise.
    return http == null ? Collections.<String>emptyList() : Collections.singletonList(http.getLocationURI());
  }

  public Collection<HttpParameter> getParameters() {
    List<HttpParameter> result = new ArrayList<HttpParameter>();
    // An operation with no binding input yields an empty parameter list.
    if (operation.getBindingInput() != null) {
      for (UnknownExtensibilityElement element : WSDLInspector.find(operation.getBindingInput().getExtensibilityElements(), "param")) {
        result.add(new HttpParameter(element));
      }
    }
    return result;
  }
}
