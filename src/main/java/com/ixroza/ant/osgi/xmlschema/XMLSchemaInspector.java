package com.ixroza.ant.osgi.xmlschema;

import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Element;

public class XMLSchemaInspector {
  private Definition wsdl;
  private XmlSchemaCollection collection;

  /**
   * Create inspector on specific WSDL definition.
   * 
   * @param wsdl
   */
  public XMLSchemaInspector(Definition wsdl) {
    super();
    this.wsdl = wsdl;
  }

  /**
   * Get the XML Schema collection from the WSDL.
   */
  protected XmlSchemaCollection getSchemas() {
    // Built once on first lookup. Every inline schema in the WSDL types section is read into one
    // shared collection, so later lookups see all of them.
    if (collection == null) {
      collection = new XmlSchemaCollection();
      // extract schema collection from wsdl types
      Types types = wsdl.getTypes();
      // A WSDL with no types section leaves the collection empty.
      if (types != null) {
        @SuppressWarnings("unchecked")
        List<ExtensibilityElement> exts = types.getExtensibilityElements();
        if (exts != null && !exts.isEmpty()) {
          for (ExtensibilityElement ext : exts) {
            // Extensibility elements that are not schemas are ignored.
            if (ext instanceof Schema) {
              Element element = ((Schema) ext).getElement();
              if (element != null) {
                collection.read(element, "");
              }
            }
          }
        }
      }
    }
    return collection;
  }

  /**
   * Find required param element by qname within WSDL.
   * 
   * @param element
   */
  public XmlSchemaElement getElement(QName element) {
    // This goes through the lazily built collection, so the first lookup triggers parsing.
    return getSchemas().getElementByQName(element);
  }

  /**
   * Find required param type by qname within WSDL.
   * 
   * @param type
   */
  public XmlSchemaType getType(QName type) {
    return getSchemas().getTypeByQName(type);
  }
}
