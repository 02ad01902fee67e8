/*
 * Wraps a port type operation so that its name and its input and output messages can be read as
 * HttpWSDLMessage objects.
 */
package com.ixroza.wsdl.http;

import javax.wsdl.Operation;

/**
 * The port type operation behind an HTTP operation.
 */
public class HttpPortTypeOperation {
  private Operation operation;

  public HttpPortTypeOperation(Operation operation) {
    this.operation = operation;
  }

  public String getName() {
    return operation.getName();
  }

  public HttpWSDLMessage getInputMessage() {
    // When the operation has no input, or no output, the result is null rather than an empty
    // message.
    return operation.getInput() == null ? null : new HttpWSDLMessage(operation.getInput().getMessage());
  }

  public HttpWSDLMessage getOutputMessage() {
    return operation.getOutput() == null ? null : new HttpWSDLMessage(operation.getOutput().getMessage());
  }
}
