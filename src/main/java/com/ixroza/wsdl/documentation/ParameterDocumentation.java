package com.ixroza.wsdl.documentation;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * What a parameter element says: its text is the parameter's description.
 */
public class ParameterDocumentation {
  private Element element;

  public ParameterDocumentation(Element element) {
    this.element = element;
  }

  public String getDescription() {
    return StringUtils.trimToNull(element.getTextContent());
  }
}
