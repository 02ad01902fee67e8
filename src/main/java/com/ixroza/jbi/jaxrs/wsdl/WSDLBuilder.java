package com.ixroza.jbi.jaxrs.wsdl;

import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;

/**
 * Describes classes in a WSDL definition.
 */
public interface WSDLBuilder {
  /**
   * Adds what the builder knows of the classes to the definition; the extension registry creates
   * the binding elements, the definition's own (or a populated one) when it is null.
   */
  void buildWSDL(ExtensionRegistry registry, Set<Class<?>> classes, Definition wsdl) throws WSDLException;
}
