/*
 * Wraps a parsed WSDL definition and its first HTTP service, and exposes views for documentation
 * pages: the service, the binding of its first port, that binding's operations, and each
 * operation's parameters and responses. The inner classes are non-static, so they share the outer
 * schema inspector, which turns WSDL message parts into TypeModel objects, and the outer title
 * cache. Most getters compute lazily and cache in fields. Page names are derived from the
 * service's qualified name.
 */
package com.ixroza.ant.osgi;

import com.digev.fw.log.Log;
import com.ixroza.ant.osgi.xmlschema.TypeModel;
import com.ixroza.ant.osgi.xmlschema.XMLSchemaInspector;
import com.ixroza.wsdl.documentation.BindingOperationDocumentation;
import com.ixroza.wsdl.documentation.ParameterDocumentation;
import com.ixroza.wsdl.documentation.ServiceDocumentation;
import com.ixroza.wsdl.http.HttpBinding;
import com.ixroza.wsdl.http.HttpOperation;
import com.ixroza.wsdl.http.HttpParameter;
import com.ixroza.wsdl.http.HttpPort;
import com.ixroza.wsdl.http.HttpPortTypeOperation;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.HttpWSDLMessage;
import com.ixroza.wsdl.http.WSDLInspector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.activation.DataSource;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.xml.sax.InputSource;

public class DocumentedWSDL {
	
	private static final Log log = Log.getLog (DocumentedWSDL.class);
	private Definition wsdl;
	private HttpService service;
	private XMLSchemaInspector schema;
	/**
	 * Cache written by DocumentedService.getTitle; it lives here so it survives the new
	 * DocumentedService built on each getService call.
	 */
	private String title;
	private String pageName;
	
	private DocumentedWSDL (Definition wsdl, HttpService service) {
		this.wsdl = wsdl;
		this.service = service;
		this.schema = new XMLSchemaInspector (wsdl);
	}
	
	/**
	 * The stream is closed even when parsing fails. Only the first service found is kept, and null
	 * is returned when the definition has none.
	 */
	public static DocumentedWSDL readFrom (DataSource source) throws WSDLException, IOException {
		WSDLFactory factory = WSDLFactory.newInstance();
		WSDLReader reader = factory.newWSDLReader();
		InputStream istrm = source.getInputStream();
		Definition wsdl;
		try {
			wsdl = reader.readWSDL(source.getName(), new InputSource (istrm));
		} finally {
			istrm.close();
		}
		WSDLInspector inspector = new WSDLInspector (wsdl);
		HttpService[] services = inspector.getServices();
		if (services == null || services.length == 0) {
			return null;
		}
		return new DocumentedWSDL (wsdl, services[0]);
	}
	
	public Definition getWSDL() {
		return wsdl;
	}
	
	public DocumentedService getService() {
		return new DocumentedService (service);
	}
	
	/**
	 * Only the first port's binding is used; null when the service has no ports.
	 */
	public DocumentedBinding getBinding() {
		if (service.getPorts() != null) {
			for (HttpPort port: service.getPorts()) {
				return new DocumentedBinding (port.getBinding());
			}
		}
		return null;
	}
	
	/**
	 * Slashes and colons in the namespace become underscores, e.g. namespace urn:shop:v1 with
	 * local name Orders gives api-urn_shop_v1-Orders.html.
	 */
	public String getPageName() {
		if (pageName == null) {
			String namespace = service.getName().getNamespaceURI();
			String local = service.getName().getLocalPart();
			pageName = 	"api-" + namespace.replaceAll ("\\/", "_").replaceAll ("\\:", "_") + "-" + local + ".html";
		}
		return pageName;
	}
	
	/**
	 * Same naming rule as getPageName() with a chosen extension, computed afresh on each call.
	 */
	public String getPageName (String suffix) {
		String namespace = service.getName().getNamespaceURI();
		String local = service.getName().getLocalPart();
		return "api-" + namespace.replaceAll ("\\/", "_").replaceAll ("\\:", "_") + "-" + local + "." + suffix;
	}
	
	public String getWsdlPageName() {
		return getPageName ("wsdl");
	}
	
	public class DocumentedService {

		private HttpService service;
		
		public DocumentedService (HttpService service) {
			this.service = service;
		}
		
		public HttpService getService() {
			return this.service;
		}
		
		public ServiceDocumentation getDocumentation() {
			return new ServiceDocumentation (service.getService());
		}
		
		public String getTitle() {
			if (title == null) {
				ServiceDocumentation docs = getDocumentation();
				// Falls back to the service's local name when the documentation gives no title.
				title = docs.getTitle() == null ? service.getName().getLocalPart() : docs.getTitle();
			}
			return title;
		}
		
		/**
		 * Returns the path of the first port whose address has the scheme http, compared
		 * case-insensitively, e.g. /api/orders from an address on port 8080 with that path. Any
		 * other scheme is passed over, and an address that is not a valid URI throws.
		 */
		public String getBasePath() throws Exception {
			if (service.getPorts() != null) {
				for (HttpPort port : service.getPorts()) {
					String location = port.getAddress();
					if (location != null) {
						URI uri = new URI (location);
						if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase ("http")) {
							return uri.getPath();
						}
					}
				}
			}
			return null;
		}
	}
	
	public class DocumentedBinding {
		
		private HttpBinding binding;
		private DocumentedOperation[] operations;
		
		public DocumentedBinding (HttpBinding binding) {
			this.binding = binding;
		}
		
		public HttpBinding getBinding() {
			return binding;
		}
		
		/**
		 * When the binding has no operations the result is null, so it is recomputed on each call.
		 */
		public DocumentedOperation[] getOperations() {
			if (operations == null) {
				operations = getSortedOperations();
			}
			return operations;
		}
		
		protected DocumentedOperation[] getSortedOperations() {
			HttpOperation[] ops = binding.getOperations();
			if (ops == null || ops.length <= 0) {
				return null;
			}
			List<DocumentedOperation> result = new ArrayList<DocumentedOperation> (ops.length);
			for (HttpOperation operation : ops) {
				result.add (new DocumentedOperation (operation));
			}
			Collections.sort (result, new Comparator<DocumentedOperation>() {

				@Override
				public int compare (DocumentedOperation o1, DocumentedOperation o2) {
					List<String> paths1 = o1.getOperation().getLocations();
					List<String> paths2 = o2.getOperation().getLocations();
					boolean none1 = paths1 == null || paths1.isEmpty();
					boolean none2 = paths2 == null || paths2.isEmpty();
					// Operations without locations sort after those with them, since
					// Boolean.compare ranks false before true.
					if (none1 || none2) {
						return Boolean.compare(none1, none2);
					}
					String path1 = paths1.get(0);
					String path2 = paths2.get (0);
					// Ordered by the combined length of HTTP method and first location, e.g. GET
					// with /a (5) before POST with /orders (11). Ties keep binding order because
					// Collections.sort is stable.
					return (o1.getOperation().getHttpMethod().length() + path1.length()) -
								(o2.getOperation().getHttpMethod().length() + path2.length());
				}
				
			});
			return result.toArray (new DocumentedOperation [result.size()]);
		}
	}
	
	public class DocumentedResponse {
		
		private BindingOperationDocumentation.Response response;
		private TypeModel type;
		
		public DocumentedResponse (BindingOperationDocumentation.Response response, TypeModel type) {
			this.response = response;
			this.type = type;
		}
		
		public TypeModel getType() {
			return type;
		}
		
		public Integer getCode() {
			String value = response.getCode();
			// Only all-digit codes convert, e.g. "404" gives 404 while "default" or null give
			// null.
			return NumberUtils.isDigits (value) ? Integer.valueOf (value) : null;
		}
		
		public String getMessage() {
			return response.getMessage();
		}
		
		public String getDescription() {
			return response.getDescription();
		}
	}
	
	public class DocumentedOperation {
		
		private HttpOperation operation;
		private DocumentedParameter[] parameters;
		private DocumentedResponse[] responses;
		private TypeModel responseType;
		
		public DocumentedOperation (HttpOperation operation) {
			this.operation = operation;
		}
		
		public HttpOperation getOperation() {
			return operation;
		}
		
		public BindingOperationDocumentation getDocumentation() {
			return new BindingOperationDocumentation (operation.getBindingOperation());
		}
		
		/**
		 * Builds one entry per documented response and attaches the operation's response type only
		 * to 2xx codes. When no 2xx entry exists but a response type does, a synthetic 200 OK
		 * "Success" entry is added. Entries are then sorted by numeric code with
		 * ObjectUtils.compare, which puts null codes first.
		 */
		public DocumentedResponse[] getResponses() {
			if (responses == null) {
				List<DocumentedResponse> result = new ArrayList<DocumentedResponse>();
				DocumentedResponse defaultResponse = null;
				BindingOperationDocumentation documentation = getDocumentation();
				BindingOperationDocumentation.Response[] docs = documentation.getResponses();
				if (docs != null && docs.length > 0) {
					for (BindingOperationDocumentation.Response resp : docs) {
						// toInt yields 0 for missing or non-numeric codes, so those fall into the
						// non-success branch.
						int code = NumberUtils.toInt (resp.getCode());
						if (code >= 200 && code < 300) {
							defaultResponse = new DocumentedResponse (resp, getResponseType());
							result.add (defaultResponse);
						} else {
							result.add (new DocumentedResponse (resp, null));
						}
					}
				}
				final TypeModel responseType = getResponseType();
				if ((result.isEmpty() || defaultResponse == null) && responseType != null) {
					result.add (new DocumentedResponse (new BindingOperationDocumentation.Response() {

						@Override
						public String getCode() {
							return "200";
						}

						public String getContentType() {
							return null;
						}

						@Override
						public String getDescription() {
							return "Success";
						}

						@Override
						public String getMessage() {
							return "OK";
						}

						public String getFault() {
							return null;
						}
						
					}, responseType));
				}
				Collections.sort (result, new Comparator<DocumentedResponse>() {

					@Override
					public int compare (DocumentedResponse o1, DocumentedResponse o2) {
						return ObjectUtils.compare (o1.getCode(), o2.getCode());
					}
					
				});
				this.responses = result.toArray (new DocumentedResponse [result.size()]);
			}
			return responses;
		}
		
		/**
		 * The entity parameter is held back and appended after all the others. A null parameter
		 * collection leaves the cache null, so it is recomputed on each call.
		 */
		public DocumentedParameter[] getParameters() {
			if (parameters == null) {
				Collection<HttpParameter> params = operation.getParameters();
				if (params != null) {
					DocumentedParameter entity = null;
					List<DocumentedParameter> result = new ArrayList<DocumentedParameter>(params.size());
					for (HttpParameter param : params) {
						if (param.getType().equals ("entity")) {
							entity = new DocumentedParameter (param, operation);
							continue;
						}
						result.add (new DocumentedParameter (param, operation));
					}
					if (entity != null) {
						result.add (entity);
					}
					parameters = result.toArray (new DocumentedParameter [result.size()]);
				}
			}
			return parameters;
		}
		
		/**
		 * Reads the first ordered part of the output message. An element name is looked up as an
		 * element, falling back to a type of that name. A type name is looked up as a type,
		 * falling back to an element. When a part has both, the type-name result overwrites the
		 * element result. The cache holds only once something resolves.
		 */
		public TypeModel getResponseType() {
			if (responseType == null) {
				HttpPortTypeOperation op = operation.getOperation();
				if (op != null) {
					HttpWSDLMessage message = op.getOutputMessage();
					if (message != null) {
						@SuppressWarnings("unchecked")
						List<Part> parts = (List<Part>) message.getMessage().getOrderedParts (null);
						if (parts != null && !parts.isEmpty()) {
							Part part = parts.get (0);
							if (part.getElementName() != null) {
								XmlSchemaElement element = schema.getElement (part.getElementName());
								if (element != null) {
									responseType = new TypeModel (element, schema);
								} else {
									log.warn ("No element found for [" + part.getElementName() + "]");
									XmlSchemaType type = schema.getType (part.getElementName());
									if (type != null) {
										responseType = new TypeModel (type, schema);
									}
								}
							}
							if (part.getTypeName() != null) {
								XmlSchemaType type = schema.getType (part.getTypeName());
								if (type != null) {
									responseType = new TypeModel (type, schema);
								} else {
									log.warn ("No type found for [" + part.getTypeName() + "]");
									XmlSchemaElement element = schema.getElement (part.getTypeName());
									if (element != null) {
										responseType = new TypeModel (element, schema);
									}
								}
							}
						}
					}
				}
			}
			return responseType;
		}
	}
	
	public class DocumentedParameter {
		
		private HttpParameter parameter;
		private HttpOperation operation;
		private TypeModel type;
		
		public DocumentedParameter (HttpParameter parameter, HttpOperation operation) {
			this.parameter = parameter;
			this.operation = operation;
		}
		
		public HttpParameter getParameter() {
			return parameter;
		}
		
		public ParameterDocumentation getDocumentation() {
			if (parameter.getElement() != null) {
				return new ParameterDocumentation (parameter.getElement().getElement());
			}
			return null;
		}
		
		/**
		 * Resolves the input-message part named by this parameter with the same element-then-type
		 * lookups as getResponseType, and logs when the part is missing.
		 */
		public TypeModel getType() {
			if (type == null) {
				HttpPortTypeOperation op = operation.getOperation();
				if (op != null) {
					HttpWSDLMessage message = op.getInputMessage();
					if (message != null) {
						Part part = message.getPart (parameter.getPart());
						if (part != null) {
							if (part.getElementName() != null) {
								XmlSchemaElement element = schema.getElement (part.getElementName());
								if (element != null) {
									type = new TypeModel (element, schema);
								} else {
									log.warn ("No element found for [" + part.getElementName() + "]");
									// This local variable shadows the field, so the assignments in
									// this block go through this.type.
									XmlSchemaType type = schema.getType (part.getElementName());
									if (type != null) {
										this.type = new TypeModel (type, schema);
									}
								}
							}
							if (part.getTypeName() != null) {
								XmlSchemaType type = schema.getType (part.getTypeName());
								if (type != null) {
									this.type = new TypeModel (type, schema);
								} else {
									log.warn ("No type found for [" + part.getTypeName() + "]");
									XmlSchemaElement element = schema.getElement (part.getTypeName());
									if (element != null) {
										this.type = new TypeModel (element, schema);
									}
								}
							}
						} else {
							log.warn ("No part found named [" + parameter.getPart() + "] for operation [" + op.getName() + "]");
						}
					}
				}
			}
			return type;
		}
	}
}
