/*
 * Adds to one shared definition a port type, a binding and a service for each class in the set
 * that has @WebService. Classes without it are skipped. Each such class goes through prepare
 * first, so the first class processed fixes the target namespace for all of them. Each included
 * method becomes an operation with its request and response messages plus a binding operation. The
 * service is added last, once the binding holds every operation.
 */
package com.ixroza.jbi.jaxrs.wsdl.builder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;

/**
 * Describes the JAX-WS (JSR-181) web service classes and their web methods as a port type with an
 * RPC/literal SOAP binding and a service whose soap:address is the root.
 */
public class JSR181AnnotationsParser extends AnnotationsParser {
  private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

  public JSR181AnnotationsParser(String root) {
    super(root);
  }

  public void buildWSDL(ExtensionRegistry registry, Set<Class<?>> classes, Definition wsdl) throws WSDLException {
    for (Class<?> clazz : classes) {
      WebService service = clazz.getAnnotation(WebService.class);
      if (service == null) {
        continue;
      }
      prepare(registry, wsdl, clazz);
      wsdl.addNamespace("soap", SOAP_NS);

      // Names fall back to the class. For a class Foo with an empty name, the port type is Foo,
      // the binding is FooSoapBinding and, unless serviceName is set, the service is FooService.
      String name = service.name().isEmpty() ? clazz.getSimpleName() : service.name();
      PortType portType = createPortType(wsdl, name);
      SOAPBinding soap = (SOAPBinding) createExtension(Binding.class, SOAP_NS, "binding");
      soap.setStyle("rpc");
      soap.setTransportURI("http://schemas.xmlsoap.org/soap/http");
      Binding binding = createBinding(wsdl, portType, name + "SoapBinding", soap);

      for (Method method : clazz.getMethods()) {
        WebMethod webMethod = method.getAnnotation(WebMethod.class);
        // A method without @WebMethod is included only if the class itself declares it, so
        // inherited public methods, such as those of Object, are skipped. A method with @WebMethod
        // is included even if inherited, unless exclude is true.
        if (webMethod == null ? method.getDeclaringClass() != clazz : webMethod.exclude()) {
          continue;
        }
        Map<String, Class<?>> parts = new LinkedHashMap<String, Class<?>>();
        for (int i = 0; i < method.getParameterTypes().length; i++) {
          WebParam param = getWebParam(method, i);
          // The LinkedHashMap keeps the parts in parameter order, and a parameter without a
          // @WebParam name at index 2 becomes arg2.
          parts.put(param == null || param.name().isEmpty() ? "arg" + i : param.name(), method.getParameterTypes()[i]);
        }
        // getMethods returns methods in no particular order, so the order of operations in the
        // document can vary.
        String operationName = webMethod == null || webMethod.operationName().isEmpty() ? method.getName() : webMethod.operationName();
        Operation operation = createOperation(wsdl, portType, operationName, parts, method.getReturnType());

        SOAPOperation soapOperation = (SOAPOperation) createExtension(BindingOperation.class, SOAP_NS, "operation");
        // A method without @WebMethod gets an empty soapAction.
        soapOperation.setSoapActionURI(webMethod == null ? "" : webMethod.action());
        // Separate body elements are made for the input and the output, because each extension is
        // created for its own parent type.
        createBindingOperation(wsdl, binding, operation, Collections.<ExtensibilityElement>singletonList(soapOperation),
            getBody(wsdl, BindingInput.class), getBody(wsdl, BindingOutput.class));
      }

      SOAPAddress address = (SOAPAddress) createExtension(Port.class, SOAP_NS, "address");
      address.setLocationURI(getAddress());
      createService(wsdl, service.serviceName().isEmpty() ? clazz.getSimpleName() + "Service" : service.serviceName(), binding, address);
    }
  }

  protected WebParam getWebParam(Method method, int index) {
    for (Annotation annotation : method.getParameterAnnotations()[index]) {
      if (annotation instanceof WebParam) {
        return (WebParam) annotation;
      }
    }
    return null;
  }

  /**
   * The namespace is the target namespace as prepare left it. In RPC style this namespace
   * qualifies the operation wrapper elements.
   */
  protected List<ExtensibilityElement> getBody(Definition wsdl, Class<?> parent) throws WSDLException {
    SOAPBody body = (SOAPBody) createExtension(parent, SOAP_NS, "body");
    body.setUse("literal");
    body.setNamespaceURI(wsdl.getTargetNamespace());
    return Collections.<ExtensibilityElement>singletonList(body);
  }
}
