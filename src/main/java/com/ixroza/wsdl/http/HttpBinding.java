/*
 * Wraps a WSDL binding so that its binding operations can be read as HttpOperation objects, one
 * for each operation, in the binding's own order.
 */
package com.ixroza.wsdl.http;

import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;

/**
 * An HTTP binding and its operations.
 */
public class HttpBinding {
  private Binding binding;

  public HttpBinding(Binding binding) {
    this.binding = binding;
  }

  public HttpOperation[] getOperations() {
    // Each call builds new wrappers from the binding's untyped list.
    List<?> operations = binding.getBindingOperations();
    HttpOperation[] result = new HttpOperation[operations.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = new HttpOperation((BindingOperation) operations.get(i));
    }
    return result;
  }
}
