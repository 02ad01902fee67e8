/*
 * For each class with a JAX-RS Path annotation, adds a port type, one HTTP binding and one
 * service, all named from the class's simple name; other classes are passed over. Each public
 * method whose annotations carry HttpMethod becomes an operation. Its annotated parameters become
 * message parts and rest:param elements, its location joins the class and method paths, and a
 * rest:operation element records its HTTP method. The rest: elements are made in a DOM document
 * from the DocumentBuilderSource, so setDocumentBuilder must be called before buildWSDL.
 */
package com.ixroza.jbi.jaxrs.wsdl.builder;

import com.digev.fw.exception.GException;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.wsdl.http.WSDLInspector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Describes the JAX-RS (JSR-311) resource classes as REST services in the form that
 * com.ixroza.wsdl.http reads: one HTTP binding whose operations carry their location, HTTP method
 * and parameters, and a service whose http:address is the root.
 */
public class JSR311AnnotationsParser extends AnnotationsParser {
  private static final String HTTP_NS = "http://schemas.xmlsoap.org/wsdl/http/";

  private DocumentBuilderSource builder;

  public JSR311AnnotationsParser(String root) {
    super(root);
  }

  public void setDocumentBuilder(DocumentBuilderSource builder) {
    this.builder = builder;
  }

  public void buildWSDL(ExtensionRegistry registry, Set<Class<?>> classes, Definition wsdl) throws WSDLException {
    for (Class<?> clazz : classes) {
      Path path = clazz.getAnnotation(Path.class);
      if (path == null) {
        continue;
      }
      prepare(registry, wsdl, clazz);
      wsdl.addNamespace("http", HTTP_NS);
      wsdl.addNamespace("rest", WSDLInspector.NS);
      Document dom = getDocument();

      String name = clazz.getSimpleName();
      PortType portType = createPortType(wsdl, name);
      // The binding's verb is fixed to GET; the real HTTP method of each operation is carried by
      // its rest:operation element instead.
      HTTPBinding verb = (HTTPBinding) createExtension(Binding.class, HTTP_NS, "binding");
      verb.setVerb("GET");
      Binding binding = createBinding(wsdl, portType, name + "HttpBinding", verb);

      // getMethods includes inherited public methods, those of Object among them; they carry no
      // HttpMethod annotation and are skipped like any other non-resource method.
      for (Method method : clazz.getMethods()) {
        String httpMethod = getHttpMethod(method);
        if (httpMethod == null) {
          continue;
        }
        // Parts keep parameter order. Two parameters with one name, such as two unannotated
        // "entity" ones, share a part typed by the later one, while each still gets its own
        // rest:param.
        Map<String, Class<?>> parts = new LinkedHashMap<String, Class<?>>();
        List<ExtensibilityElement> params = new ArrayList<ExtensibilityElement>();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
          String[] param = getParameter(annotations[i]);
          if (param == null) {
            continue;
          }
          parts.put(param[1], method.getParameterTypes()[i]);
          params.add(createElement(dom, "param", "kind", param[0], "part", param[1]));
        }
        Operation operation = createOperation(wsdl, portType, method.getName(), parts, method.getReturnType());

        HTTPOperation location = (HTTPOperation) createExtension(BindingOperation.class, HTTP_NS, "operation");
        location.setLocationURI(getLocation(path.value(), method.getAnnotation(Path.class)));
        List<ExtensibilityElement> elements = new ArrayList<ExtensibilityElement>();
        elements.add(location);
        // Only the operation-level elements (location and method) go in this list; the rest:param
        // elements are passed as a list of their own, and the last list is empty.
        elements.add(createElement(dom, "operation", "method", httpMethod));
        createBindingOperation(wsdl, binding, operation, elements, params, new ArrayList<ExtensibilityElement>());
      }

      HTTPAddress address = (HTTPAddress) createExtension(Port.class, HTTP_NS, "address");
      address.setLocationURI(getAddress());
      createService(wsdl, name + "Service", binding, address);
    }
  }

  /**
   * The HTTP method of a resource method: the value of the HttpMethod annotation on one of its annotations.
   */
  protected String getHttpMethod(Method method) {
    // Only annotations whose type is itself annotated with HttpMethod count: GET carries
    // HttpMethod("GET"), so a method annotated with it yields "GET". The first one found wins, and
    // with none the method is not an operation.
    for (Annotation annotation : method.getAnnotations()) {
      HttpMethod httpMethod = annotation.annotationType().getAnnotation(HttpMethod.class);
      if (httpMethod != null) {
        return httpMethod.value();
      }
    }
    return null;
  }

  /**
   * The kind and name of a parameter; one with no parameter annotation is the entity, and one that
   * the Context annotation injects is none.
   */
  protected String[] getParameter(Annotation[] annotations) {
    // The first recognised annotation decides, so a parameter annotation placed before Context
    // wins over it; others such as DefaultValue are passed over. A parameter with
    // DefaultValue("1") and QueryParam("page") gives {"query", "page"}.
    for (Annotation annotation : annotations) {
      if (annotation instanceof PathParam) {
        return new String[] { "path", ((PathParam) annotation).value() };
      } else if (annotation instanceof QueryParam) {
        return new String[] { "query", ((QueryParam) annotation).value() };
      } else if (annotation instanceof HeaderParam) {
        return new String[] { "header", ((HeaderParam) annotation).value() };
      } else if (annotation instanceof FormParam) {
        return new String[] { "form", ((FormParam) annotation).value() };
      } else if (annotation instanceof MatrixParam) {
        return new String[] { "matrix", ((MatrixParam) annotation).value() };
      } else if (annotation instanceof CookieParam) {
        return new String[] { "cookie", ((CookieParam) annotation).value() };
      } else if (annotation instanceof Context) {
        return null;
      }
    }
    return new String[] { "entity", "entity" };
  }

  protected String getLocation(String classPath, Path methodPath) {
    // Slashes are collapsed and a trailing one is cut unless it is the whole path: class
    // "/orders/" with method "/{id}/" gives "//orders///{id}/", then "/orders/{id}/", then
    // "/orders/{id}"; class "/" alone gives "//", then "/".
    String result = "/" + classPath + (methodPath == null ? "" : "/" + methodPath.value());
    result = result.replaceAll("/+", "/");
    return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
  }

  protected Document getDocument() throws WSDLException {
    try {
      return builder.getDocumentBuilder().newDocument();
    } catch (GException e) {
      throw new WSDLException(WSDLException.CONFIGURATION_ERROR, e.getMessage(), e);
    }
  }

  /**
   * An element of WSDLInspector.NS with attributes given as name, value pairs.
   */
  protected UnknownExtensibilityElement createElement(Document dom, String name, String... attributes) {
    Element element = dom.createElementNS(WSDLInspector.NS, "rest:" + name);
    // attributes must hold an even number of strings, since each name is read together with the
    // value after it.
    for (int i = 0; i < attributes.length; i += 2) {
      element.setAttribute(attributes[i], attributes[i + 1]);
    }
    UnknownExtensibilityElement result = new UnknownExtensibilityElement();
    // The element type is the QName of NS and the bare name, which is what WSDLInspector.find
    // compares when it looks up elements by local name.
    result.setElementType(new QName(WSDLInspector.NS, name));
    result.setElement(element);
    return result;
  }
}
