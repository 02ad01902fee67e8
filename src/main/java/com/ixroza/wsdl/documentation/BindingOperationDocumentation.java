/*
 * Reads the documentation element of a WSDL binding operation, taken once at construction, which
 * may be null. getDescription gathers only the element's direct text. getResponses wraps each
 * response element found beneath it in a Response that reads the element only when one of its
 * getters is called.
 */
package com.ixroza.wsdl.documentation;

import com.ixroza.wsdl.http.WSDLInspector;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.BindingOperation;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What a binding operation's wsdl:documentation says: its own text is the operation's description,
 * and each response element of WSDLInspector.NS (attributes code and message, the description
 * as its text) documents a response.
 */
public class BindingOperationDocumentation {
  private Element documentation;

  public BindingOperationDocumentation(BindingOperation operation) {
    this.documentation = operation.getDocumentationElement();
  }

  public String getDescription() {
    StringBuilder result = new StringBuilder();
    // Only direct text and CDATA children count, so text inside child elements such as response
    // stays out of the description. A missing element or whitespace-only text gives null.
    if (documentation != null) {
      for (Node child = documentation.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
          result.append(child.getNodeValue());
        }
      }
    }
    return StringUtils.trimToNull(result.toString());
  }

  public Response[] getResponses() {
    List<Response> result = new ArrayList<Response>();
    if (documentation != null) {
      // getElementsByTagNameNS searches all descendants, not just direct children, and returns the
      // matches in document order.
      NodeList responses = documentation.getElementsByTagNameNS(WSDLInspector.NS, "response");
      for (int i = 0; i < responses.getLength(); i++) {
        final Element response = (Element) responses.item(i);
        result.add(new Response() {
          public String getCode() {
            // A missing attribute gives an empty string, not null, as DOM's getAttribute defines.
            return response.getAttribute("code");
          }

          public String getMessage() {
            return response.getAttribute("message");
          }

          public String getDescription() {
            // Takes all the text beneath the response element, trimmed, or null when it is blank.
            return StringUtils.trimToNull(response.getTextContent());
          }
        });
      }
    }
    return result.toArray(new Response[result.size()]);
  }

  public interface Response {
    String getCode();

    String getMessage();

    String getDescription();
  }
}
