package com.ixroza.wsdl.http;

import javax.wsdl.Message;
import javax.wsdl.Part;

/**
 * An input or output message of an HTTP operation.
 */
public class HttpWSDLMessage {
  private Message message;

  public HttpWSDLMessage(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }

  public Part getPart(String name) {
    return message.getPart(name);
  }
}
