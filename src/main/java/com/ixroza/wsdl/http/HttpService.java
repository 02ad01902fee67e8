/*
 * Pairs a WSDL service with the HTTP ports the caller picked from it. The list is stored and
 * returned as given, and the name is the service's qualified name.
 */
package com.ixroza.wsdl.http;

import java.util.List;

import javax.wsdl.Service;
import javax.xml.namespace.QName;

/**
 * A WSDL service with its HTTP ports.
 */
public class HttpService {
  private Service service;
  private List<HttpPort> ports;

  public HttpService(Service service, List<HttpPort> ports) {
    this.service = service;
    this.ports = ports;
  }

  public QName getName() {
    return service.getQName();
  }

  public Service getService() {
    return service;
  }

  public List<HttpPort> getPorts() {
    return ports;
  }
}
