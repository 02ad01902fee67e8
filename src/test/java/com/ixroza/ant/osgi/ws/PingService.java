/*
 * A SOAP web service fixture for WSDLGenerationTaskTest; count has no @WebMethod.
 */
package com.ixroza.ant.osgi.ws;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService
public class PingService {
  @WebMethod
  public String ping(String text) {
    return text;
  }

  public int count() {
    return 0;
  }
}
