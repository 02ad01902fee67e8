/*
 * Holds the steps the annotation-driven WSDL builders share. A subclass calls prepare for each
 * class, which fixes the extension registry and the target namespace. It then calls createPortType
 * and createOperation, createBinding and createBindingOperation, and finally createService. Every
 * element name is made by qname from the definition's target namespace, and createExtension uses
 * the registry that prepare stored. So prepare has to run before the other steps.
 */
package com.ixroza.jbi.jaxrs.wsdl.builder;

import com.ixroza.jbi.jaxrs.wsdl.WSDLBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

/**
 * What the annotation parsers share: the root of their addresses, and the port type, messages,
 * binding and service that each writes for a class, its parts typed with XML Schema built-in types.
 */
public abstract class AnnotationsParser implements WSDLBuilder {
  /**
   * Namespace of the XML Schema built-in types. getType puts every part type in it, and prepare
   * binds it to the xsd prefix.
   */
  protected static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  private String root;
  private boolean generateSchema;
  /**
   * Set by each prepare call and read by createExtension, so it always holds the registry of the
   * most recently prepared class.
   */
  protected ExtensionRegistry registry;

  protected AnnotationsParser(String root) {
    this.root = root;
  }

  /**
   * Whether a types section should describe the parts; none is written, the parts are typed
   * with XML Schema built-in types either way.
   */
  public void setGenerateSchema(boolean generateSchema) {
    this.generateSchema = generateSchema;
  }

  /**
   * With no registry passed in, it uses the definition's own registry, or else a populated one
   * from WSDLFactory. A target namespace is created only when none exists. For example, class
   * com.x.Foo gives urn:com.x.Foo and the definition name {urn:com.x.Foo}Foo, so the first
   * prepared class names the whole definition and later classes reuse it.
   */
  protected void prepare(ExtensionRegistry registry, Definition wsdl, Class<?> clazz) throws WSDLException {
    if (registry == null) {
      registry = wsdl.getExtensionRegistry() != null ? wsdl.getExtensionRegistry() : WSDLFactory.newInstance().newPopulatedExtensionRegistry();
    }
    this.registry = registry;
    if (wsdl.getTargetNamespace() == null) {
      wsdl.setTargetNamespace("urn:" + clazz.getName());
      wsdl.setQName(new QName(wsdl.getTargetNamespace(), clazz.getSimpleName()));
    }
    // The tns prefix is rebound on every call to the current target namespace, and the xsd and
    // wsdl prefixes are bound to fixed namespaces.
    wsdl.addNamespace("tns", wsdl.getTargetNamespace());
    wsdl.addNamespace("xsd", XSD_NS);
    wsdl.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
  }

  protected QName qname(Definition wsdl, String name) {
    return new QName(wsdl.getTargetNamespace(), name);
  }

  /**
   * The XML Schema built-in type of a Java type: anyType for what is no simple value.
   */
  protected QName getType(Class<?> type) {
    String name = "anyType";
    if (type == String.class || type == char.class || type == Character.class) {
      name = "string";
    } else if (type == BigDecimal.class) {
      name = "decimal";
    } else if (type == BigInteger.class) {
      name = "integer";
    } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
      String simple = type.isPrimitive() ? type.getName() : type.getSimpleName().toLowerCase();
      name = simple.equals("integer") ? "int" : simple;
    }
    return new QName(XSD_NS, name);
  }

  protected Message createMessage(Definition wsdl, String name, Map<String, Class<?>> parts) {
    Message message = wsdl.createMessage();
    message.setQName(qname(wsdl, name));
    // Marks the message as defined in this definition rather than only referenced. The parts are
    // added in the map's iteration order, and an empty map gives a message with no parts.
    message.setUndefined(false);
    for (Map.Entry<String, Class<?>> entry : parts.entrySet()) {
      Part part = wsdl.createPart();
      part.setName(entry.getKey());
      part.setTypeName(getType(entry.getValue()));
      message.addPart(part);
    }
    wsdl.addMessage(message);
    return message;
  }

  protected PortType createPortType(Definition wsdl, String name) {
    PortType portType = wsdl.createPortType();
    portType.setQName(qname(wsdl, name));
    portType.setUndefined(false);
    wsdl.addPortType(portType);
    return portType;
  }

  /**
   * Adds an operation with its request and response messages to the port type.
   */
  protected Operation createOperation(Definition wsdl, PortType portType, String name, Map<String, Class<?>> inputs, Class<?> output) {
    Operation operation = wsdl.createOperation();
    operation.setName(name);
    operation.setUndefined(false);
    Input input = wsdl.createInput();
    // For an operation named getUser, this makes getUserRequest with one part per input entry,
    // keyed by the entry's name.
    input.setMessage(createMessage(wsdl, name + "Request", inputs));
    operation.setInput(input);
    Output out = wsdl.createOutput();
    // The response message getUserResponse holds one part named return, typed by getType(output),
    // or no part at all when output is void.class.
    out.setMessage(createMessage(wsdl, name + "Response",
        output == void.class ? Map.<String, Class<?>>of() : Map.<String, Class<?>>of("return", output)));
    operation.setOutput(out);
    portType.addOperation(operation);
    return operation;
  }

  /**
   * The protocol element, for example a soap:binding, is attached to the binding. The binding
   * refers to the port type object itself and is added to the definition under the target
   * namespace.
   */
  protected Binding createBinding(Definition wsdl, PortType portType, String name, ExtensibilityElement protocol) {
    Binding binding = wsdl.createBinding();
    binding.setQName(qname(wsdl, name));
    binding.setPortType(portType);
    binding.setUndefined(false);
    binding.addExtensibilityElement(protocol);
    wsdl.addBinding(binding);
    return binding;
  }

  /**
   * The binding operation takes the port type operation's name, which is how WSDL matches the two.
   * The three lists go to the operation itself, its input and its output, and an empty list leaves
   * that part without extensions. An input and an output are always created.
   */
  protected BindingOperation createBindingOperation(Definition wsdl, Binding binding, Operation operation, List<ExtensibilityElement> elements,
      List<ExtensibilityElement> inputs, List<ExtensibilityElement> outputs) {
    BindingOperation result = wsdl.createBindingOperation();
    result.setName(operation.getName());
    result.setOperation(operation);
    for (ExtensibilityElement element : elements) {
      result.addExtensibilityElement(element);
    }
    BindingInput input = wsdl.createBindingInput();
    for (ExtensibilityElement element : inputs) {
      input.addExtensibilityElement(element);
    }
    result.setBindingInput(input);
    BindingOutput output = wsdl.createBindingOutput();
    for (ExtensibilityElement element : outputs) {
      output.addExtensibilityElement(element);
    }
    result.setBindingOutput(output);
    binding.addBindingOperation(result);
    return result;
  }

  /**
   * Adds a service with one port on the binding, at the root under http://localhost.
   */
  protected void createService(Definition wsdl, String name, Binding binding, ExtensibilityElement address) {
    // The port is named after the service plus Port, so FooService gives FooServicePort. It
    // carries the address element that the caller built.
    Port port = wsdl.createPort();
    port.setName(name + "Port");
    port.setBinding(binding);
    port.addExtensibilityElement(address);
    Service service = wsdl.createService();
    service.setQName(qname(wsdl, name));
    service.addPort(port);
    wsdl.addService(service);
  }

  protected String getAddress() {
    return "http://localhost" + (root.startsWith("/") ? root : "/" + root);
  }

  protected ExtensibilityElement createExtension(Class<?> parent, String namespace, String name) throws WSDLException {
    // Asks the registry stored by prepare for the extension registered for this parent type and
    // element name. The caller casts the result to the matching interface, for example SOAPBinding
    // for a soap:binding under Binding.
    return registry.createExtension(parent, new QName(namespace, name));
  }
}
