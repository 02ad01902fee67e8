package com.ixroza.wsdl.http;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.xml.namespace.QName;

/**
 * Sees a WSDL 1.1 definition as REST services: the services that have a port with an http:address.
 * What the HTTP binding of WSDL 1.1 lacks stands in elements of the namespace NS: each binding
 * operation holds an operation element whose method attribute names its HTTP method, and its
 * input holds a param element for each parameter (attributes kind and part).
 */
public class WSDLInspector {
  public static final String NS = "urn:ixroza:wsdl:http";

  private Definition wsdl;

  public WSDLInspector(Definition wsdl) {
    this.wsdl = wsdl;
  }

  public HttpService[] getServices() {
    List<HttpService> result = new ArrayList<HttpService>();
    for (Object service : wsdl.getAllServices().values()) {
      List<HttpPort> ports = new ArrayList<HttpPort>();
      for (Object port : ((Service) service).getPorts().values()) {
        HTTPAddress address = find(((Port) port).getExtensibilityElements(), HTTPAddress.class);
        if (address != null) {
          ports.add(new HttpPort((Port) port, address));
        }
      }
      if (!ports.isEmpty()) {
        result.add(new HttpService((Service) service, ports));
      }
    }
    return result.toArray(new HttpService[result.size()]);
  }

  /**
   * The first element of a type among extensibility elements.
   */
  static <T> T find(List<?> elements, Class<T> type) {
    for (Object element : elements) {
      if (type.isInstance(element)) {
        return type.cast(element);
      }
    }
    return null;
  }

  /**
   * The elements of NS with a local name among extensibility elements.
   */
  static List<UnknownExtensibilityElement> find(List<?> elements, String name) {
    List<UnknownExtensibilityElement> result = new ArrayList<UnknownExtensibilityElement>();
    for (Object element : elements) {
      if (element instanceof UnknownExtensibilityElement
          && ((ExtensibilityElement) element).getElementType().equals(new QName(NS, name))) {
        result.add((UnknownExtensibilityElement) element);
      }
    }
    return result;
  }
}
