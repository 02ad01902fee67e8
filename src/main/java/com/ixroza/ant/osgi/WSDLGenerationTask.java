/*
 * Ant task that turns each configured service class into a WSDL file and copies a matching
 * Markdown file beside it. Ant fills classpath, destdir, root and the service list through the
 * setter and addConfigured methods before execute runs. For each service, execute loads the class
 * through a fresh class loader and passes it to a composite of a JAX-RS and a JAX-WS annotation
 * parser. Both parsers fill one new WSDL definition, which is written to destdir before
 * copyResources runs.
 */
package com.ixroza.ant.osgi;

import com.digev.fw.exception.GException;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.io.StreamDataSource;
import com.ixroza.jbi.jaxrs.wsdl.WSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.builder.CompositeWSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR181AnnotationsParser;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR311AnnotationsParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class WSDLGenerationTask extends Task {

	private Path classpath;
	private String root = "";
	private String destdir;
	private List<WSDLServiceInfo> services = new ArrayList<WSDLServiceInfo>();
	/**
	 * Created by whichever of getWSDL or getWSDLWriter runs first, then reused for all services.
	 */
	private WSDLFactory factory;
	
	@Override
	public void execute() throws BuildException {
		
		// Missing configuration only logs and returns, so the build goes on with nothing
		// generated.
		if (classpath == null) {
			log ("No classpath defined, exiting.");
			return;
		}
		
		if (destdir == null) {
			log ("No destdir defined, exiting.");
			return;
		}
		
		if (services.isEmpty()) {
			log ("No services listed, exiting.");
			return;
		}
		
		for (WSDLServiceInfo service : services) {
			
			AntClassLoader loader = null;
			try {
				
				// A new loader for each service, with this task's loader as parent; the true flag
				// makes it look in the parent first. It is released in the finally block.
				loader = new AntClassLoader(getClass().getClassLoader(), getProject(), classpath, true);
				Class<?> clazz = loader.findClass(service.getName());
				this.log("Analyzing [" + clazz + "]");
				
				Set<Class<?>> classes = new HashSet<Class<?>>();
				classes.add(clazz);
				
				Definition wsdl = getWSDL();
				
				/* jsr311 builder */
				
				JSR311AnnotationsParser jaxrs = new JSR311AnnotationsParser(service.getRoot() == null ? root : service.getRoot());
				jaxrs.setDocumentBuilder(new SimpleBuilderSource());
				jaxrs.setGenerateSchema(false);
				
				JSR181AnnotationsParser jaxws = new JSR181AnnotationsParser("/");
				jaxws.setGenerateSchema(false);
				
				WSDLBuilder builder = new CompositeWSDLBuilder(new WSDLBuilder[] {jaxrs, jaxws});
				// Both parsers run over the same single-class set and write into the one
				// definition.
				builder.buildWSDL(null, classes, wsdl);
				
				// The output is named from the simple class name, so services a.Foo and b.Foo both
				// write Foo.wsdl and the second overwrites the first. A relative destdir resolves
				// against the JVM working directory.
				FileOutputStream ostrm = new FileOutputStream(new File(destdir, getServiceFilename(clazz)));
				
				try {
					WSDLWriter writer = getWSDLWriter();
					writer.writeWSDL(wsdl, ostrm);
				} finally {
					ostrm.flush();
					ostrm.close();
				}
				
				copyResources(clazz);
				
				
			} catch (ClassNotFoundException e) {
				// Every failure becomes a BuildException, which ends the loop, so later services
				// are not processed.
				throw new BuildException(e);
			} catch (WSDLException e) {
				throw new BuildException(e);
			} catch (Exception e) {
				throw new BuildException(e);
			} finally {
				if (loader != null) {
					loader.cleanup();
				}
			}
		}
	}
	
	/**
	 * The relative resource name resolves against the class's package, so for a.b.Foo it reads
	 * a/b/Foo.md from the class path and writes destdir/Foo.md; if that file is absent it only
	 * logs.
	 */
	protected void copyResources (Class<?> clazz) throws IOException {
		String filename = getMarkdownFilename(clazz);
		InputStream istrm = clazz.getResourceAsStream(filename);
		
		if (istrm != null) {
			DataHandler handler = new DataHandler(new StreamDataSource(istrm));
			FileOutputStream ostrm = new FileOutputStream(new File(destdir, filename));
			try {
				handler.writeTo(ostrm);
			} finally {
				ostrm.close();
			}
		} else {
			log ("Could not find [" + filename + "]");
		}
	}
	
	protected String getServiceFilename (Class<?> clazz) {
		return clazz.getSimpleName() + ".wsdl";
	}
	
	protected String getMarkdownFilename (Class<?> clazz) {
		return clazz.getSimpleName() + ".md";
	}
	
	protected Definition getWSDL () throws WSDLException {
		if (factory == null) {
			factory = WSDLFactory.newInstance();
		}
		
		return factory.newDefinition();
	}
	
	protected WSDLWriter getWSDLWriter () throws WSDLException {
		if (factory == null) {
			factory = WSDLFactory.newInstance();
		}
		
		return factory.newWSDLWriter();
	}
	
	public void addConfiguredClasspath(Path classpath) {
		this.classpath = classpath;
	}
	
	public void setRoot(String root) {
		this.root = root;
	}
	
	public void addConfiguredService (WSDLServiceInfo service) {
		this.services.add(service);
	}
	
	public void setDestdir (String destdir) {
		this.destdir = destdir;
	}
	
	/**
	 * Builds one DocumentBuilder on first request and returns that same one afterwards; each
	 * service gets its own source instance.
	 */
	protected class SimpleBuilderSource implements DocumentBuilderSource {

		private DocumentBuilder builder;
		
		public DocumentBuilder getDocumentBuilder() throws GException {
			
			if (builder == null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					builder = factory.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					// Wrapped as unchecked; execute's catch of Exception turns it into a
					// BuildException.
					throw new RuntimeException(e);
				}
			}
			
			return builder;
		}
		
		
		
	}
}
