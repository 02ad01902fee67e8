/*
 * Pairs a WSDL port with the http:address already found on it, so the address and the port's
 * binding can be read together.
 */
package com.ixroza.wsdl.http;

import javax.wsdl.Port;
import javax.wsdl.extensions.http.HTTPAddress;

/**
 * A port with an http:address.
 */
public class HttpPort {
  private Port port;
  private HTTPAddress address;

  public HttpPort(Port port, HTTPAddress address) {
    this.port = port;
    this.address = address;
  }

  public HttpBinding getBinding() {
    // A new wrapper is built on every call.
    return new HttpBinding(port.getBinding());
  }

  public String getAddress() {
    return address.getLocationURI();
  }
}
