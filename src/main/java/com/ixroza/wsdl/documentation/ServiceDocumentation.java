package com.ixroza.wsdl.documentation;

import javax.wsdl.Service;

import org.apache.commons.lang.StringUtils;

/**
 * What a service's wsdl:documentation says: its text is the service's title.
 */
public class ServiceDocumentation {
  private Service service;

  public ServiceDocumentation(Service service) {
    this.service = service;
  }

  public String getTitle() {
    return service.getDocumentationElement() == null ? null
        : StringUtils.trimToNull(service.getDocumentationElement().getTextContent());
  }
}
