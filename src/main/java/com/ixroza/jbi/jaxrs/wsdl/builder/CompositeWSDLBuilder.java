package com.ixroza.jbi.jaxrs.wsdl.builder;

import com.ixroza.jbi.jaxrs.wsdl.WSDLBuilder;

import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;

/**
 * Hands the call to each of its builders in turn, on the same definition.
 */
public class CompositeWSDLBuilder implements WSDLBuilder {
  private WSDLBuilder[] builders;

  public CompositeWSDLBuilder(WSDLBuilder[] builders) {
    this.builders = builders;
  }

  public void buildWSDL(ExtensionRegistry registry, Set<Class<?>> classes, Definition wsdl) throws WSDLException {
    for (WSDLBuilder builder : builders) {
      builder.buildWSDL(registry, classes, wsdl);
    }
  }
}
