/*
 * Ant task that reads OSGi bundle jars, cross-references the services, packages, required bundles,
 * metatype definitions and API descriptions they declare, and writes an HTML documentation site
 * from Velocity templates plus a few pages built by hand. Nested fileset elements queue the main
 * bundles, support bundles, WSDL files and Swagger files while Ant configures the task, before
 * execute runs. execute first wraps each jar whose manifest names both a symbolic name and a
 * version, then processBundle fills the shared services, packages and metatype maps and each
 * bundle's own lists. Only after every bundle is processed are detail and overview pages written,
 * so each page sees the complete cross-reference data. The inner info classes are the objects
 * templates navigate, and their getters resolve stored keys back through the task's maps at render
 * time.
 */
package com.ixroza.ant.osgi;

import com.ixroza.io.StreamDataSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.activation.FileDataSource;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.metatype.AD;
import org.apache.felix.metatype.MetaData;
import org.apache.felix.metatype.MetaDataReader;
import org.apache.felix.metatype.OCD;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.LogLevel;
import org.apache.tools.ant.util.JavaEnvUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.tmatesoft.svn.core.SVNException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Ant maps each setX method below to an attribute and each addConfiguredX method to a nested
 * fileset element of this task.
 */
public class BundleInfoTask extends Task {

	/**
	 * The three namespaces below are searched separately in every descriptor, so Spring DM,
	 * Blueprint and Gemini Blueprint elements are all picked up from the same file.
	 */
	private static final String SPRING_OSGI_NS = "http://www.springframework.org/schema/osgi";
	private static final String BLUEPRINT_NS = "http://www.osgi.org/xmlns/blueprint/v1.0.0";
	private static final String GEMINI_BLUEPRINT_NS = "http://www.eclipse.org/gemini/blueprint/schema/blueprint";
	private static final String SPRING_OSGI_ATTR_CARDINALITY = "cardinality";
	private static final String SPRING_OSGI_ATTR_FILTER = "filter";
	private static final String SPRING_OSGI_ATTR_INTERFACE = "interface";
	private static final String SPRING_OSGI_ATTR_VALUE = "value";
	private static final String SPRING_OSGI_ATTR_KEY = "key";
	private static final String SPRING_OSGI_ATTR_STICKY = "sticky";
	private static final String SPRING_OSGI_ATTR_RANKING = "ranking";
	private static final String SPRING_OSGI_EL_INTERFACES = "interfaces";
	private static final String SPRING_OSGI_EL_PROPS = "service-properties";
	private static final String SPRING_OSGI_EL_VALUE = "value";
	private static final String SPRING_OSGI_EL_ENTRY = "entry";
	/**
	 * License URL to display name, matched by exact string, so each URL spelling (with or without
	 * www, .txt or .html) needs its own entry.
	 */
	private static final Map<String, String> LICENSE_NAMES = new HashMap<>();
	/**
	 * Subdirectory of destdir that receives the javadoc output and its argument file; also the
	 * prefix of the links stored in ServiceInfo.doc.
	 */
	private static final String SERVICE_API_DIR = "services";
	
	/**
	 * FileSets of documented bundles; when it is empty, execute does nothing at all, not even for
	 * queued WSDL or Swagger files.
	 */
	private List components = new ArrayList();
	/**
	 * FileSets of support bundles, which are processed like main bundles but are left out of
	 * validation, the bundle overview and WSDL discovery, and are the only bundles listed on the
	 * license page.
	 */
	private List support = new ArrayList();
	/**
	 * Output directory; every page is written directly into it and only the services subdirectory
	 * is created by this code.
	 */
	private String destdir;
	/**
	 * Colon-separated list of roots that hold bundle source directories; when null,
	 * generateJavadocs returns without running javadoc.
	 */
	private String srcdir;
	private String version;
	private String indexPageName = "index.html";
	private String bundleOverviewPageName = "bundles.html";
	private String serviceOverviewPageName = "services.html";
	private String propertyOverviewPageName = "properties.html";
	private String packageOverviewPageName = "packages.html";
	private String licenseOverviewPageName = "licenses.html";
	private String validationOverviewPageName = "validation.html";
	private String wsdlsOverviewPageName = "wsdls.html";
	private String style = "css/default.css";
	private String templates = "resources/templates";
	/**
	 * Whitespace-separated package names appended to the javadoc argument file after the packages
	 * found from services.
	 */
	private String additionalPackages;
	private boolean javadocs = true;
	@SuppressWarnings("unused")
	private boolean validate = true;
	
	/**
	 * Symbolic name to license entry, loaded from the properties file given to setLicenses; an
	 * entry is a URL optionally followed by a comma and a display name.
	 */
	private Map licenses = new HashMap();
	/**
	 * Built once by getDocumentBuilder and reused for every descriptor parse.
	 */
	private DocumentBuilder builder;
	
	/**
	 * Service interface name, exactly as written in a descriptor or manifest header, to its info;
	 * entries are created on first mention by getServiceInfo.
	 */
	private Map<String, ServiceInfo> services = new HashMap<>();
	/**
	 * Package name to candidates; getPackageInfo is the only code that adds to a list and only
	 * when it is empty, so each list holds at most one PackageInfo.
	 */
	private Map<String, List<PackageInfo>> packages = new HashMap<>();
	/**
	 * Bundle key (symbolic name, dash, version) to info; a second jar with the same key replaces
	 * the first.
	 */
	private Map<String, BundleInfo> bundles = new HashMap<>();
	private Map<String, BundleInfo> supportBundles = new HashMap<>();
    /**
     * Bundle key to the object class definitions read from that bundle's metatype files.
     */
    private Map<String, List<OCDInfo>> metatype = new HashMap<>();
    private List<DocumentedWSDL> wsdls = new ArrayList<>();
    private List<DocumentedSwagger> swaggers = new ArrayList<>();
    /**
     * Replaced in execute by the failed results of the validators below; read by the index and
     * validation pages.
     */
    private Set<ValidationResult> validations = new HashSet<>();
    /**
     * Run in this order by validate against the main bundles and all services.
     */
    private Validation[] validators = new Validation[] {
    		new CycleDetector(),
    		new PackageImportValidator(),
    		new ImportValidator()
    };
    private VelocityEngine velocity;
    
	static {
		LICENSE_NAMES.put("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0");
		LICENSE_NAMES.put("http://www.apache.org/licenses/LICENSE-2.0.txt", "Apache 2.0");
		LICENSE_NAMES.put("http://www.apache.org/licenses/LICENSE-2.0.html", "Apache 2.0");
		LICENSE_NAMES.put("http://www.gnu.org/licenses/lgpl.html", "GNU Lesser General Public License");
		LICENSE_NAMES.put("http://www.gnu.org/copyleft/lesser.html", "GNU Lesser General Public License");
		LICENSE_NAMES.put("http://www.opensource.org/licenses/cpl1.0.php", "Common Public License 1.0");
		LICENSE_NAMES.put("http://www.eclipse.org/legal/epl-v10.html", "Eclipse Public License 1.0");
		LICENSE_NAMES.put("http://www.opensource.org/licenses/sunpublic.php", "Sun Public License");
		LICENSE_NAMES.put("http://opensource.org/licenses/sunpublic.php", "Sun Public License");
		LICENSE_NAMES.put("http://www.opensource.org/licenses/cddl1.php", "CDDL 1.0");
		LICENSE_NAMES.put("http://opensource.org/licenses/mit-license.php", "MIT License");
		LICENSE_NAMES.put("http://www.opensource.org/licenses/bsd-license.php", "BSD License");
	}
    
    /**
     * Builds the engine on first use with the classpath loader listed before the file loader, so a
     * template found on the classpath wins over a file of the same path.
     */
    protected VelocityEngine getVelocity() {
		if (velocity == null) {
			Properties props = new Properties();
			
			props.setProperty("resource.loader", "class,file");
			props.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
			props.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

			velocity = new VelocityEngine();
			velocity.init(props);
		}
		
		return velocity;
	}
	
	public void execute() throws BuildException {
		
		// The whole run is skipped when no bundles fileset was given.
		if (components.size() > 0) {
			try {
				long start = System.currentTimeMillis();				
				// Jars without both Bundle-SymbolicName and Bundle-Version are dropped here
				// without a log entry.
				for (File file : getFiles(components)) {
					BundleInfo info = new BundleInfo(file);
		            if (info.isValidBundle()) {
		            	bundles.put(info.getBundleKey(), info);
		            }
				}

				for (File file : getFiles(support)) {
					BundleInfo info = new BundleInfo(file);
		            if (info.isValidBundle()) {
		            	supportBundles.put(info.getBundleKey(), info);
		            }
				}
				
				// Processing starts only after both maps are loaded, because Require-Bundle
				// resolution in processBundle searches main and support bundles alike.
				for (BundleInfo info: bundles.values()) {
	    	        processBundle(info);
				}
				
				for (BundleInfo info : supportBundles.values()) {
					processBundle(info);
				}
				
    	        // Javadoc runs before service pages are written because it sets the doc link those
    	        // pages read.
    	        generateJavadocs(services);
				for (ServiceInfo info : services.values()) {
					generateServicePage(info);
				}
				
				for (List<PackageInfo> versions : packages.values()) {
					for (PackageInfo info : versions) {
						generatePackagePage(info);
					}
				}

				for (BundleInfo bundle : bundles.values()) {
					generateBundlePage(bundle);
				}

				for (BundleInfo bundle : supportBundles.values()) {
					generateBundlePage(bundle);
				}
				
				for (String bundle : metatype.keySet()) {
					List<OCDInfo> ocds = metatype.get(bundle);
					for (OCDInfo ocd : ocds) {
						generatePropertiesPage(ocd, bundle);
					}
				}
				
				for (DocumentedWSDL wsdl : wsdls) {
					generateAPIPage(wsdl);
				}
				
				for (DocumentedSwagger swagger : swaggers) {
					generateSwaggerAPIPage(swagger);
				}
				
    	        // Only failures are kept; this must precede generateOverview, which puts the
    	        // validations on the index page.
    	        validations = validate(bundles, false);
				generateOverview();
				generateBundleOverview(bundles);				
				generatePropertiesOverview(metatype);
				generateServiceOverview(services);
				generatePackageOverview(prunePackages(packages));
    	        generateAPIOverview(wsdls);
    	        generateLicenseOverview(supportBundles);
    	        generateValidationOverview(validations);
    	        
    	        
				// Elapsed milliseconds divided by 1000.0, so 2500 ms is logged as 2.5 seconds.
				log("Bundle documentation task completed in [" + ((System.currentTimeMillis() - start) / 1000.0) + "] seconds.");
			} catch (Exception e) {
				// Any failure in any step, including page writing, stops the build with the cause
				// wrapped.
				throw new BuildException(e);
			}
		}
	}
	
	/**
	 * Hook applied only to the package overview; here it returns the map unchanged, so protected
	 * subclasses can filter what the overview lists.
	 */
	protected Map prunePackages(Map<String, List<PackageInfo>> packages) {
		return packages;
	}
	
	/**
	 * For each service-properties element, every entry descendant (matched by tag name) sets its
	 * key attribute; a value attribute wins, otherwise the text of each nested value element is
	 * set under the same key in document order.
	 */
	protected void getSpringAttributes(NodeList nodes, AttributeString attr) {
		if ((nodes == null) || (nodes.getLength() == 0)) {
			return;
		}
		
		for (int i = 0; i < nodes.getLength(); i++) {
			Element propsEl = (Element) nodes.item(i);

			NodeList props = propsEl.getElementsByTagName(SPRING_OSGI_EL_ENTRY);
			for (int propIndex = 0; propIndex < props.getLength(); propIndex++) {
				Element propEl = (Element) props.item(propIndex);
				String name = propEl.getAttribute(SPRING_OSGI_ATTR_KEY);
				if (propEl.hasAttribute(SPRING_OSGI_ATTR_VALUE)) {
					attr.setAttribute(name, propEl.getAttribute(SPRING_OSGI_ATTR_VALUE));
				} else {
					NodeList values = propEl.getElementsByTagName(SPRING_OSGI_EL_VALUE);
					for (int valueIndex = 0; valueIndex < values.getLength(); valueIndex++) {
						Element value = (Element) values.item(valueIndex);
						attr.setAttribute(name, value.getFirstChild().getNodeValue());
					}
				}			
			}
		}
	}

	/**
	 * Collects properties under all three namespaces, then copies the cardinality, filter, sticky
	 * and ranking attributes; DOM getAttribute yields an empty string for a missing attribute, so
	 * the blank check is what skips absent ones.
	 */
	protected void getSpringAttributes(Element element, AttributeString attr) {
		NodeList attrs = element.getElementsByTagNameNS(SPRING_OSGI_NS, SPRING_OSGI_EL_PROPS);
		getSpringAttributes(attrs, attr);
		
		attrs = element.getElementsByTagNameNS(BLUEPRINT_NS, SPRING_OSGI_EL_PROPS);
		getSpringAttributes(attrs, attr);
		
		attrs = element.getElementsByTagNameNS(GEMINI_BLUEPRINT_NS, SPRING_OSGI_EL_PROPS);
		getSpringAttributes(attrs, attr);
		
		String cardinality = element.getAttribute(SPRING_OSGI_ATTR_CARDINALITY);
		if ((cardinality != null) && (cardinality.trim().length() > 0)) {
			attr.setAttribute(SPRING_OSGI_ATTR_CARDINALITY, cardinality);			
		}

		String filter = element.getAttribute(SPRING_OSGI_ATTR_FILTER);
		if ((filter != null) && (filter.trim().length() > 0)) {
			attr.setAttribute(SPRING_OSGI_ATTR_FILTER, filter);			
		}

		String sticky = element.getAttribute(SPRING_OSGI_ATTR_STICKY);
		if ((sticky != null) && (sticky.trim().length() > 0)) {
			attr.setAttribute(SPRING_OSGI_ATTR_STICKY, sticky);			
		}

		String ranking = element.getAttribute(SPRING_OSGI_ATTR_RANKING);
		if ((ranking != null) && (ranking.trim().length() > 0)) {
			attr.setAttribute(SPRING_OSGI_ATTR_RANKING, ranking);			
		}
	}

	/**
	 * Each value under an interfaces element becomes one entry named by its trimmed text, and each
	 * entry receives the element's full set of properties; a service listing interfaces A and B
	 * with ranking 5 yields two entries, both with ranking=5.
	 */
	protected void getSpringInterfaces(Element element, NodeList interfaces, List<AttributeString> result) {
		if ((interfaces == null) || (interfaces.getLength() == 0)) {
			return;
		}
		
		for (int i = 0; i < interfaces.getLength(); i++) {
			Element interfaceEl = (Element) interfaces.item(i);
			NodeList names = interfaceEl.getElementsByTagName(SPRING_OSGI_EL_VALUE);
			for (int nameIndex = 0; nameIndex < names.getLength(); nameIndex++) {
				AttributeString attr = new AttributeString(names.item(nameIndex).getFirstChild().getNodeValue().trim());
				getSpringAttributes(element, attr);				
				result.add(attr);
			}
		}
	}

	/**
	 * An interface attribute takes precedence: nested interfaces elements are consulted only when
	 * the attribute is absent, so an element has either one entry or one per listed interface.
	 */
	protected List<AttributeString> getSpringInterfaces(Element element) {
		List<AttributeString> result = new ArrayList<>();

		if (element.hasAttribute(SPRING_OSGI_ATTR_INTERFACE)) {
			AttributeString attr = new AttributeString(element.getAttribute(SPRING_OSGI_ATTR_INTERFACE));
			getSpringAttributes(element, attr);
			
			result.add(attr);
		} else {
			NodeList interfaces = element.getElementsByTagNameNS(SPRING_OSGI_NS, SPRING_OSGI_EL_INTERFACES);			
			getSpringInterfaces(element, interfaces, result);
			
			interfaces = element.getElementsByTagNameNS(BLUEPRINT_NS, SPRING_OSGI_EL_INTERFACES);
			getSpringInterfaces(element, interfaces, result);
			
			interfaces = element.getElementsByTagNameNS(GEMINI_BLUEPRINT_NS, SPRING_OSGI_EL_INTERFACES);			
			getSpringInterfaces(element, interfaces, result);
		}
		
		return result;
	}	
	
	
	/**
	 * Service elements feed what the bundle provides, while list, set and reference elements feed
	 * what it consumes; lookups cover the whole document tree, and execute's caller runs this once
	 * per namespace.
	 */
	protected void getServices(Document dom, String namespace, BundleInfo info) throws IOException {
		
		NodeList services = dom.getDocumentElement().getElementsByTagNameNS(namespace, "service");
		
		for (int i = 0; i < services.getLength(); i++) {			
			Element element = (Element) services.item(i);
			info.provides.addAll(getSpringInterfaces(element));			
		}

		// Get Service "consumes" through lists
		NodeList lists = dom.getDocumentElement().getElementsByTagNameNS(namespace, "list");
		
		for (int i = 0; i < lists.getLength(); i++) {			
			Element element = (Element) lists.item(i);
			info.consumes.addAll(getSpringInterfaces(element));
		}
		
		// Get Service "consumes" through sets
		NodeList set = dom.getDocumentElement().getElementsByTagNameNS(namespace, "set");
		
		for (int i = 0; i < set.getLength(); i++) {			
			Element element = (Element) set.item(i);
			info.consumes.addAll(getSpringInterfaces(element));
		}
		
		// Get Service "consumes" through references
		NodeList references = dom.getDocumentElement().getElementsByTagNameNS(namespace, "reference");
		
		for (int i = 0; i < references.getLength(); i++) {			
			Element element = (Element) references.item(i);
			info.consumes.addAll(getSpringInterfaces(element));
		}
	}
	
	/**
	 * Namespace awareness is required because every element lookup in this class uses the NS
	 * methods; without it, no service or reference would be found.
	 */
	protected DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		if (builder == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			// Do not resolve external entities from parsed bundle descriptors
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// Spring's resolver looks up schema system IDs through mappings on this class loader
			// instead of fetching them.
			builder.setEntityResolver(new PluggableSchemaResolver(getClass().getClassLoader()));
		}
		
		return builder;
	}
	
	/**
	 * Fills the bundle's consumes, provides, imports, exports, requires and ocds from its jar
	 * entries and manifest, and records the reverse links on shared ServiceInfo and PackageInfo
	 * objects.
	 */
	protected void processBundle(BundleInfo info) throws Exception {

		log("Processing bundle [" + info.getBundleFullName() + "]");
		
		for (Enumeration entries = info.file.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();

			// Every XML file under META-INF/spring is parsed; a descriptor that fails to parse is
			// printed and skipped, so one bad file does not end the run.
			if (entry.getName().startsWith("META-INF/spring") && !entry.isDirectory() && entry.getName().endsWith(".xml")) {
				try {
					DocumentBuilder builder = getDocumentBuilder();
					Document dom = builder.parse(info.file.getInputStream(entry));
								
					getServices(dom, SPRING_OSGI_NS, info);
					getServices(dom, BLUEPRINT_NS, info);
					getServices(dom, GEMINI_BLUEPRINT_NS, info);
					
				} catch (Exception e) {
					System.out.println(e.getLocalizedMessage());
				}

			}
			
			// Get OCD 
			if (entry.getName().startsWith("OSGI-INF/metatype") && !entry.isDirectory() && entry.getName().endsWith(".xml")) {
				// Unlike descriptors, metatype parse errors are not caught here and fail the whole
				// task.
				MetaDataReader parser = new MetaDataReader();
				MetaData metadata = parser.parse(info.file.getInputStream(entry));
			    Map definitions = metadata.getObjectClassDefinitions();  
			    if ((definitions != null) && !definitions.isEmpty()) {
			    	// Definitions from several metatype files of one bundle are appended to the
			    	// same list, and the bundle's ocds field refers to that shared list.
			    	List<OCDInfo> ocds = metatype.get(info.getBundleKey());
			    	
			    	if (ocds == null) {
			    		ocds = new ArrayList<>();
			    		metatype.put(info.getBundleKey(), ocds);
			    	}
			    	
				    for (Iterator it = definitions.values().iterator(); it.hasNext();) {
				    	ocds.add(new OCDInfo((OCD) it.next()));
				    }
				    info.ocds = ocds;
			    }
			}
			
			// Get documented APIs
			if (entry.getName().startsWith("META-INF/apis") && !entry.isDirectory() && entry.getName().endsWith(".wsdl") && !supportBundles.values().contains(info)) {
				try {
					log("Loading API WSDL from [" + entry.getName() + "] in bundle [" + info.getBundleName() + "]");

					StreamDataSource source = new StreamDataSource(info.file.getInputStream(entry));
					source.setName(entry.getName());
					DocumentedWSDL wsdl = DocumentedWSDL.readFrom(source);
					if (wsdl != null) {
						wsdls.add(wsdl);
					}
				} catch (Exception e) {
					System.out.println(e.getLocalizedMessage());
				}

			}
		}

		// Manifest service headers are appended after descriptor entries, so a service declared
		// both ways appears twice in the bundle's lists.
		String consumes = info.getManifestAttribute("Import-Service");
		if (consumes != null) {
			info.consumes.addAll(AttributeString.parseValue(consumes));
		}
		
		String provides = info.getManifestAttribute("Export-Service");
		if (provides != null) {
			info.provides.addAll(AttributeString.parseValue(provides));
		}
		
		// Reverse links: each service named by the bundle gets an entry holding the bundle key and
		// the same attributes, creating the ServiceInfo on first mention.
		if (info.consumes.size() > 0) {
			for (Iterator<AttributeString> it = info.consumes.iterator(); it.hasNext();) {
				AttributeString attr = it.next();
				ServiceInfo serviceInfo = getServiceInfo(attr.getString(), true);
				serviceInfo.consumedBy.add(new AttributeString(info.getBundleKey(), attr.getAttributes()));
			}
		}

		if (info.provides.size() > 0) {
			for (Iterator<AttributeString> it = info.provides.iterator(); it.hasNext();) {
				AttributeString attr = it.next();
				ServiceInfo serviceInfo = getServiceInfo(attr.getString(), true);
				serviceInfo.providedBy.add(new AttributeString(info.getBundleKey(), attr.getAttributes()));
			}
		}


		String importString = info.getManifestAttribute("Import-Package");
		if ((importString != null) && (importString.length() > 0)) {
			// Entries are appended to imports and the whole list is then walked, so every import
			// gets an importedBy link.
			info.imports.addAll(AttributeString.parseValue(importString));
			
			for (Iterator<AttributeString> it = info.imports.iterator(); it.hasNext();) {				
				AttributeString attr = it.next();

				// A failure on one imported package is logged and that package skipped, unlike
				// exports below, where a failure ends the task.
				try {
					PackageInfo packageInfo = getPackageInfo(attr.getString(), attr.getVersion(), true);
					if (packageInfo != null) {
						packageInfo.importedBy.add(new AttributeString(info.getBundleKey(), attr.getAttributes()));
					}
				} catch (Exception e) {
					log("Caught [" + e.getMessage() + "] processing bundle [" + info.getBundleFullName() + "] for [" + attr + "]");
				}
			}
		}
		
		String exportString = info.getManifestAttribute("Export-Package");
		if ((exportString != null) && (exportString.length() > 0)) {
			info.exports.addAll(AttributeString.parseValue(exportString));
			
			for (Iterator<AttributeString> it = info.exports.iterator(); it.hasNext();) {
				AttributeString attr = it.next();
				PackageInfo packageInfo = getPackageInfo(attr.getString(), attr.getVersion(), true);
				if (packageInfo != null) {
					packageInfo.exportedBy.add(new AttributeString(info.getBundleKey(), attr.getAttributes()));
				}
			}
		}
		
		// Required bundles are resolved by symbolic name only, so any version attributes are kept
		// on the entry but play no part in the match; names with no loaded bundle are dropped.
		String requireString = info.getManifestAttribute("Require-Bundle");
		if ((requireString != null) && (requireString.length() > 0)) {
			List<AttributeString> strings = AttributeString.parseValue(requireString);
			if ((strings != null) && !strings.isEmpty()) {
				for (AttributeString attr : strings) {
					BundleInfo bundle = findBundleInfo(attr.getString());
					if (bundle != null) {
						info.requires.add(new AttributeString(bundle.getBundleKey(), attr.getAttributes()));
					}
				}
			}
		}
	}
	
	/**
	 * Name is trimmed; "." and blank names give null so callers skip them.
	 */
	protected PackageInfo getPackageInfo(String name, VersionRange version, boolean create) throws Exception {
		String key = name.trim();
		
		if (key.equals(".") || (key.length() == 0)) {
			return null;
		}
		
		// An unknown name gets an empty list even when create is false; an empty list adds nothing
		// to the overview.
		List<PackageInfo> candidates = packages.get(key);
		if (candidates == null) {
			candidates = new ArrayList<>();
			packages.put(key, candidates);
		}
		
		PackageInfo result = null;

		// The first candidate is returned whatever version was asked for, so the version shown for
		// a package comes from whichever bundle mentioned it first in map iteration order.
		if (candidates.size() > 0) {
			result = candidates.get(0);
		}

		if ((result == null) && create) {
			result = new PackageInfo(key, version);
			candidates.add(result);
		}
		
		return result;
	}
	
	@SuppressWarnings("unused")
	protected AttributeBundle[] getAttributeBundles(List<AttributeString> strings) throws Exception {
		if (!strings.isEmpty()) {
			List<AttributeBundle> result = new ArrayList<>();
			for (AttributeString attr : strings) {

				BundleInfo bundle = getBundleInfo(attr.getString(), attr.getVersion());
				if (bundle != null) {
					result.add(new AttributeBundle(attr, bundle));
				} else {
					log("Could not find bundle [" + attr.getString() + "]");
				}
			}
			
			Collections.sort(result, new Comparator<AttributeBundle>() {
				@Override
				public int compare(AttributeBundle o1, AttributeBundle o2) {
					try {
						return o1.getBundle().getSymbolicName().compareTo(o2.getBundle().getSymbolicName());
					} catch (IOException e) {
						return -1;
					}
				}
				
			});
			return result.toArray(new AttributeBundle[result.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * Resolves package names without creating entries, drops names with no PackageInfo, sorts by
	 * package name and returns null for an empty list.
	 */
	protected AttributePackage[] getAttributePackages(List<AttributeString> strings) throws Exception {
		if (!strings.isEmpty()) {
			List<AttributePackage> result = new ArrayList<>();
			for (AttributeString attr : strings) {
				PackageInfo pkg = getPackageInfo(attr.getString(), attr.getVersion(), false);
				if (pkg != null) {
					result.add(new AttributePackage(attr, pkg));
				}
			}
			
			Collections.sort(result, new Comparator<AttributePackage>() {
				@Override
				public int compare(AttributePackage o1, AttributePackage o2) {
					try {
						return o1.getPackage().getPackageName().compareTo(o2.getPackage().getPackageName());
					} catch (Exception e) {
						return -1;
					}
				}
				
			});
			return result.toArray(new AttributePackage[result.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * Linear scan of main bundles, then support bundles; when several versions share a symbolic
	 * name, the first one met in map iteration order is returned.
	 */
	protected BundleInfo findBundleInfo(String symbolicName) throws IOException {
		for (BundleInfo bundle : bundles.values()) {
			if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(symbolicName)) {
				return bundle;
			}
		}

		for (BundleInfo bundle : supportBundles.values()) {
			if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(symbolicName)) {
				return bundle;
			}
		}

		return null;
	}
	
	/**
	 * The version argument is not used; the trimmed name must be an exact bundle key, checked in
	 * main bundles before support bundles.
	 */
	protected BundleInfo getBundleInfo(String name, VersionRange version) throws Exception {
		String key = name.trim();
		
		if (key.equals(".") || (key.length() == 0)) {
			return null;
		}
		
		BundleInfo result = bundles.get(key);
		if (result == null) {
			result = supportBundles.get(key);
		}
		return result;
	}
	
	/**
	 * Exact, untrimmed name match; with create false an unknown name gives null.
	 */
	protected ServiceInfo getServiceInfo(String name, boolean create) {
		
		ServiceInfo result = services.get(name);

		if ((result == null) && create) {
			result = new ServiceInfo(name);
			services.put(name, result);
		}
		
		return result;
	}
	
	protected void writeHeader(Writer writer, String title) throws IOException {
		writer.write("<head>");
		writer.write("<title>" + title + "</title>");
		// The style path is written as given, so it resolves relative to the page's own location
		// in destdir.
		writer.write("<link rel='stylesheet' type='text/css' href='" + style + "'/>");
		writer.write("</head>");
	}
	
	/**
	 * Lists every main manifest attribute except Import-Package and Export-Package, which the
	 * package tables show instead; Attributes.Name compares case-insensitively.
	 */
	protected void writeManifest(Writer writer, BundleInfo info) throws IOException {
		writer.write("<table class='manifest'>");
		
		Manifest manifest = info.file.getManifest();
		Attributes attrs = manifest.getMainAttributes();
		for (Iterator it = attrs.keySet().iterator(); it.hasNext();) {
			Attributes.Name name = (Attributes.Name) it.next();
			if (!name.equals(new Attributes.Name("Import-Package")) && !name.equals(new Attributes.Name("Export-Package"))) {
				writer.write("<tr class='manifestitem'>");
				writer.write("<td class='manifestitemname'>" + name + "</td>");
				writer.write("<td class='manifestitemvalue'>" + attrs.getValue(name) + "</td>");
				writer.write("</tr>");				
			}
		}

		writer.write("</table>");
	}
	
	@SuppressWarnings("unused")
	protected void generatePropertiesOverview(Map<String, List<OCDInfo>> ocds) throws IOException {
		List<OCDInfo> all = new ArrayList<>();
		
		for (String bundle : ocds.keySet()) {
			List<OCDInfo> list = ocds.get(bundle);
			if (!list.isEmpty()) {
				for (OCDInfo info : list) {
					Map<String, AD> attrs = info.ocd.getAttributeDefinitions();
					
					if (attrs != null) {
						all.add(info);
					}
				}
			}
		}

		Collections.sort(all, new Comparator<OCDInfo>() {
			@Override
			public int compare(OCDInfo o1, OCDInfo o2) {
				return o1.ocd.getName().compareTo(o2.ocd.getName());
			}
		});

		
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, propertyOverviewPageName))));
		
		VelocityContext context = new VelocityContext();
		context.put("ocds", all);
		context.put("version", version);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("properties-overview.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	protected void generatePropertiesPage(OCDInfo info, String bundleKey) throws IOException {
		OCD ocd = info.ocd;
		if (ocd.getAttributeDefinitions() == null) {
			return;
		}
		
		// One page per definition, named from its ID, so two bundles defining the same ID write to
		// the same file.
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, info.getPageName()))));
		
		VelocityContext context = new VelocityContext();
		context.put("info", info);
		context.put("version", version);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("properties-detail.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}

	protected void generatePackagePage(PackageInfo info) throws IOException {
		// The file name comes from the package name alone, so at most one page per package.
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, info.getPackagePageName()))));
		
		VelocityContext context = new VelocityContext();
		context.put("package", info);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("package-detail.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	protected void generateServicePage(ServiceInfo info) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, info.getServicePageName()))));
		
		VelocityContext context = new VelocityContext();
		context.put("service", info);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("service-detail.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Joins with a slash; with the default setting, index.vm resolves to
	 * resources/templates/index.vm.
	 */
	protected String getTemplateLocation(String name) {
		return templates + "/" + name;
	}
	
	/**
	 * Runs javadoc for the service interfaces whose sources can be located, writing all arguments
	 * to a file and passing it to javadoc with the @ syntax.
	 */
	protected void generateJavadocs(Map services) throws IOException {
		if ((srcdir == null) || (!javadocs)) {
			return;
		}
		
		Commandline command = new Commandline();
		command.setExecutable(JavaEnvUtils.getJdkExecutable("javadoc"));

		// Roots are split on colons, so a value of a:b searches a and b.
		String[] paths = srcdir.split(":");
		Set<String> packages = new HashSet<>();		
		Set<String> sources = new HashSet<>();
		for (Iterator it = services.values().iterator(); it.hasNext();) {

			ServiceInfo svc = (ServiceInfo) it.next();
			// Only services under the two listed package prefixes are documented.
			if (svc.getServiceFullName().startsWith("com.ixroza") || svc.getServiceFullName().startsWith("com.digev")) {

				BundleInfo bundle = getExportingBundle(svc);
				if (bundle != null) {
					// A bundle's sources are expected in a directory named after its symbolic name
					// under one of the roots, with its code in a src subdirectory.
					File path = getBundlePath(bundle.getSymbolicName(), paths);
					if (path != null) {
						log("Found bundle [" + path + "] for [" + svc.getServiceFullName() + "]");
						// Source roots and package names are sets, so bundles exporting several
						// services add each only once.
						sources.add(new File(path, "src").getCanonicalPath().replace('\\', '/'));
						packages.add(getPackageName(svc));
						
						// Relative link to the javadoc page; a service named org.example.Foo gets
						// services/org/example/Foo.html.
						svc.doc = SERVICE_API_DIR + "/" + svc.getServiceFullName().replace('.', '/') + ".html";
					}
				}
			}
		}		
		
		// The argument file lives in the javadoc output directory, which is created here if
		// needed.
		File tempfile = new File(destdir + "/" + SERVICE_API_DIR + "/filelist.txt");
		
		if (!tempfile.getParentFile().exists()) {
			tempfile.getParentFile().mkdirs();
		}
		
        FileWriter writer = new FileWriter(tempfile);
        try {
        	// Backslashes are turned into forward slashes so the quoted paths hold no backslash.
        	writer.write("-d \"" + tempfile.getParentFile().getCanonicalPath().replace('\\', '/') + "\" ");
    		writer.write("-sourcepath \"");
    		for (Iterator<String> dirs = sources.iterator(); dirs.hasNext(); ) {
    			writer.write(dirs.next());
    			if (dirs.hasNext()) {
    				// Source roots are joined with the platform path separator inside one quoted
    				// -sourcepath value.
    				writer.write(System.getProperty("path.separator"));
    			}
    		}
    		writer.write("\" ");
    		
    		for (String pkg : packages) {
    			writer.write(pkg + " ");
    		}
    		
    		if (additionalPackages != null) {
    			// Split on single whitespace characters; runs of spaces only add extra blanks to
    			// the argument line.
    			for (String pkg : additionalPackages.split("\\s")) {
    				writer.write(pkg.trim() + " ");
    			}
    		}
        } finally {
        	writer.close();
        }
		
		// Use an argument file to pass the parameters.
		command.createArgument().setValue("-J-Xmx512m");
		command.createArgument().setValue("-verbose");
		command.createArgument().setValue("@" + tempfile.getAbsolutePath());
		
		log("Executing JavaDoc command [" + command + "]");
									
		// Execute runs the command in the foreground and returns when javadoc finishes.
		Execute exe = new Execute();
		exe.setAntRun(getProject());
		exe.setWorkingDirectory(null);
		exe.setCommandline(command.getCommandline());

		exe.execute();
	}
	
	/**
	 * Everything before the last dot, so a.b.Service gives a.b; a name with no dot gives null.
	 */
	protected String getPackageName(ServiceInfo svc) {
		String packageName = svc.getServiceFullName();
		int index = packageName.lastIndexOf('.');
		if (index >= 0) {
			return packageName.substring(0, index);
		} else {
			return null;
		}
	}
	
	/**
	 * First main bundle whose Export-Package lists the service's package by exact name; support
	 * bundles are not searched, and a null package matches nothing.
	 */
	protected BundleInfo getExportingBundle(ServiceInfo svc) throws IOException {
		String packageName = getPackageName(svc);
		for (Iterator<BundleInfo> it = bundles.values().iterator(); it.hasNext(); ) {
			BundleInfo bundle = it.next();
			for (AttributeString attr : bundle.exports) {
				
				if (attr.getString().equals(packageName)) {
					return bundle;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Each root is resolved against the project base directory and the first one containing the
	 * bundle's directory wins.
	 */
	protected File getBundlePath(String bundle, String[] paths) {
		for (String path : paths) {
			File file = new File(getProject().resolveFile(path), bundle);
			if (file.exists()) {
				return file;
			}
		}
		
		return null;
	}
	
	protected void generateBundlePage(BundleInfo info) throws Exception {
		// Page name comes from the symbolic name, so two versions of one bundle share a page file.
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, info.getBundlePageName()))));
		
		VelocityContext context = new VelocityContext();
		context.put("bundle", info);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("bundle-detail.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}

	/**
	 * A map of version=1.0 and resolution=optional is written as "  (version=1.0,
	 * resolution=optional)" in map iteration order; an empty map writes nothing.
	 */
	protected void writeAttributes(AttributeString attr, Writer writer) throws IOException {
		Map<String, String> attributes = attr.getAttributes();
		
		if (attributes.size() > 0) {
			writer.write("  (");
			
			for (Iterator<String> it = attributes.keySet().iterator(); it.hasNext();) {
				String name = it.next();
				writer.write(name + "=" + attributes.get(name));
				if (it.hasNext()) {
					writer.write(", ");
				}
			}

			writer.write(")");
		}
	}
	
	/**
	 * The index gets the whole bundle and service maps, metatype and package maps flattened to
	 * lists, the page names to link, and the validations computed just before.
	 */
	protected void generateOverview() throws IOException, SVNException {
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, indexPageName))));
		
		VelocityContext context = new VelocityContext();
		context.put("bundles", bundles);
		context.put("services", services);
		context.put("metatypes", getValues(metatype));
		context.put("packages", getValues(packages));
		context.put("apis", swaggers);
		context.put("version", version);
		context.put("bundleOverviewPageName", bundleOverviewPageName);
		context.put("serviceOverviewPageName", serviceOverviewPageName);
		context.put("propertyOverviewPageName", propertyOverviewPageName);
		context.put("packageOverviewPageName", packageOverviewPageName);
		context.put("wsdlsOverviewPageName", wsdlsOverviewPageName);
		context.put("licenseOverviewPageName", licenseOverviewPageName);
		context.put("validationOverviewPageName", validationOverviewPageName);
		context.put("now", new Date());
		context.put("validations", validations);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("index.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Each validator sees the main bundles and every service; one that throws is logged at error
	 * level and skipped, so later validators still run.
	 */
	protected Set<ValidationResult> validate(Map<String, BundleInfo> bundles, boolean includeSuccesses) {
		Set<ValidationResult> result = new HashSet<>();
		
		for (Validation validator : validators) {
			log("Running validation [" + validator.getName() + "]");
			
			try {
				ValidationResult valid = validator.validate(bundles.values(), services.values());
				// Successes are kept only on request; execute asks for failures alone.
				if ((valid.getStatus() == ValidationResult.Status.FAILED) || (includeSuccesses)) {
					result.add(valid);
				}
				
			} catch (Exception e) {
				log(e.getLocalizedMessage(), LogLevel.ERR.getLevel());
			}
		}
		
		return result;
	}
	
	/**
	 * Built by hand rather than from a template: for each result, its validator's name and
	 * description, then the result writes its own body; set iteration order is unspecified.
	 */
	protected void generateValidationOverview(Set<ValidationResult> results) throws IOException {
		OutputStream ostrm = new BufferedOutputStream(new FileOutputStream(new File(destdir, validationOverviewPageName)));
		Writer writer = new OutputStreamWriter(ostrm);

		writer.write("<html>");
		writeHeader(writer, version + " Validation Summary");
		writer.write("<body>");
		writer.write("<div class='header'></div>");
		writer.write("<div class='main'>");

		writer.write("<h1>Validation results for build " + version + "</h1>");
		
		for (ValidationResult result : results) {
			log("Generating validation results for [" + result + "]");
			
			writer.write("<h2 class='validationname'>" + result.getValidation().getName() + "</h2>");
			writer.write("<div class='validationdesc'>" + result.getValidation().getDescription() + "</div>");
			
			writer.write("<div class='validationresult'>");
			result.writeTo(writer);
			writer.write("</div>");
		}
		
		writer.write("</div>");
		writer.write("</body>");
		writer.write("</html>");
		writer.flush();
		writer.close();
	}
	
	/**
	 * Sorted by display name, falling back to symbolic name; a comparison that throws counts as
	 * equal.
	 */
	protected void generateBundleOverview(Map<String, BundleInfo> bundles) throws IOException, SVNException {
		List<BundleInfo> ordered = new ArrayList<>(bundles.values());
		Collections.sort(ordered, new Comparator<BundleInfo>() {

			@Override
			public int compare(BundleInfo o1, BundleInfo o2) {
				try {
					return o1.getBundleName().compareTo(o2.getBundleName());
				} catch (Exception e) {
					return 0;
				}
			}
			
		});
		
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, bundleOverviewPageName))));
		
		VelocityContext context = new VelocityContext();
		context.put("bundles", ordered);
		context.put("version", version);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("bundles-overview.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}

	/**
	 * Sorted by full interface name before rendering the services-overview template.
	 */
	protected void generateServiceOverview(Map<String, ServiceInfo> services) throws IOException, SVNException {
		List<ServiceInfo> ordered = new ArrayList<>(services.values());
		Collections.sort(ordered, new Comparator<ServiceInfo>() {

			@Override
			public int compare(ServiceInfo o1, ServiceInfo o2) {
				try {
					return o1.getServiceFullName().compareTo(o2.getServiceFullName());
				} catch (Exception e) {
					return 0;
				}
			}
			
		});

		
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, serviceOverviewPageName))));
		
		VelocityContext context = new VelocityContext();
		context.put("services", ordered);
		context.put("version", version);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("services-overview.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Flattens the pruned map and sorts by name plus version range.
	 */
	protected void generatePackageOverview(Map<String, List<PackageInfo>> packages) throws IOException, SVNException {
		List<PackageInfo> ordered = new ArrayList<>();
		for (List<PackageInfo> list : packages.values()) {
			ordered.addAll(list);
		}
		
		Collections.sort(ordered, new Comparator<PackageInfo>() {

			@Override
			public int compare(PackageInfo o1, PackageInfo o2) {
				return o1.getPackageFullName().compareTo(o2.getPackageFullName());
			}
			
		});
		
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, packageOverviewPageName))));
		
		VelocityContext context = new VelocityContext();
		context.put("packages", ordered);
		context.put("version", version);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("packages-overview.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	protected void generateAPIOverview(List<DocumentedWSDL> wsdls) throws Exception {
		// Sorts the shared wsdls list in place by service title, which also fixes the order
		// execute's later users see.
		Collections.sort(wsdls, new Comparator<DocumentedWSDL>() {
			@Override
			public int compare(DocumentedWSDL wsdl1, DocumentedWSDL wsdl2) {
				return wsdl1.getService().getTitle().compareTo(wsdl2.getService().getTitle());
			}
		});
		
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, wsdlsOverviewPageName))));
		
		VelocityContext context = new VelocityContext();
		context.put("apis", wsdls);
		context.put("swaggers", swaggers);
		context.put("version", version);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("apis-overview.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	

	/**
	 * Serializes the parsed definition with the javax.wsdl writer into its own page file; the
	 * stream is closed even when writing fails.
	 */
	protected void writeWSDL(DocumentedWSDL wsdl) throws Exception {
		OutputStream ostrm = new BufferedOutputStream(new FileOutputStream(new File(destdir, wsdl.getWsdlPageName())));		
		try {
			WSDLFactory factory = WSDLFactory.newInstance();
			WSDLWriter writer = factory.newWSDLWriter();
			writer.writeWSDL(wsdl.getWSDL(), ostrm);
		} finally {
			ostrm.close();
		}
	}
	
	protected void generateAPIPage(DocumentedWSDL wsdl) throws Exception {		
		// The raw WSDL is written first, then the detail page that describes it.
		writeWSDL(wsdl);
		
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, wsdl.getPageName()))));
		
		VelocityContext context = new VelocityContext();
		context.put("api", wsdl);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("api-detail.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Each leading space becomes &nbsp; so indentation survives HTML, for example "  a b" becomes
	 * "&nbsp;&nbsp;a b"; inner spaces and other whitespace are kept, and null is returned as is.
	 */
	protected String leftPad(String text) {
		if (text != null) {
			StringBuilder builder = new StringBuilder();
	
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == ' ') {
					builder.append("&nbsp;");
				} else {
					builder.append(text.substring(i));
					break;
				}
			}
			
			text = builder.toString();
		}
		
		return text;
	}
	
	protected void generateSwaggerAPIPage(DocumentedSwagger swagger) throws Exception {		
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(destdir, swagger.getPageName()))));
		
		VelocityContext context = new VelocityContext();
		context.put("doc", swagger);
		
		VelocityEngine velocity = getVelocity();
		Template template = velocity.getTemplate(getTemplateLocation("swagger-api-detail.vm"));
		template.merge(context, writer);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Builds the license page by hand for support bundles only, one row per bundle, with a link to
	 * its page and its license.
	 */
	protected void generateLicenseOverview(Map<String, BundleInfo> bundles) throws IOException, SVNException {
		OutputStream ostrm = new BufferedOutputStream(new FileOutputStream(new File(destdir, licenseOverviewPageName)));
		Writer writer = new OutputStreamWriter(ostrm);

		writer.write("<html>");
		writeHeader(writer, version + " License Summary");
		writer.write("<body>");
		writer.write("<div class='header'></div>");
		writer.write("<div class='main'>");

		writer.write("<h1>Third-Party Licenses for build " + version + "</h1>");
		writer.write("<table class='licenselist'>");
		
		List<String> bundleNames = new ArrayList<>(bundles.keySet());
		// Rows are ordered by jar file name, not by bundle key.
		Collections.sort(bundleNames, new Comparator<String>() {

			@Override
			public int compare(String key1, String key2) {
				try {
					String name1 = FilenameUtils.getName(bundles.get(key1).file.getName());
					String name2 = FilenameUtils.getName(bundles.get(key2).file.getName());
					return name1.compareTo(name2);
				} catch (Exception e) {
					return 0;
				}
			}
			
		});
		
		for (String bundleName : bundleNames) {
			// Keys start with the symbolic name, so bundles whose name begins with either prefix
			// are left off the license page.
			if (!bundleName.startsWith("com.ixroza") && !bundleName.startsWith("soa")) {
				BundleInfo info = bundles.get(bundleName);							
				writer.write("<tr class='bundlelistitem'>");
				
				writer.write("<td class='bundlename'>");
				
				writer.write("<a href='" + info.getBundlePageName() + "'>" + FilenameUtils.getName(info.file.getName()) + " (" + info.getSymbolicName() + ")</a>");
				writer.write("</td>");
				
				writer.write("<td class='bundleversion'>");
				
				// A Bundle-License manifest header wins; the properties file is consulted only
				// when the header is missing or blank.
				AttributeString license = info.getLicense();
				if (license != null) {
					String link = getLicenseURL(license, info);
					writer.write("<a href='" + link + "'>" + getLicenseName(license, info) + "</a>");
				} else {
                	if (licenses.containsKey(info.getSymbolicName())) {
                		String url = (String) licenses.get(info.getSymbolicName());
                		
                		String name = LICENSE_NAMES.get(url);
                		// An entry of the form url, Custom Name is split at its last comma into
                		// the link and the text; without a comma the known-URL table supplies the
                		// text.
                		if (url.contains(",")) {
                			int index = url.lastIndexOf(',');
                			name = url.substring(index + 1).trim();
                			url = url.substring(0, index).trim();
                		} 
                    	
                    	if (name != null) {
                			writer.write("<a href='" + url + "'>" +  name + "</a>");
                    	} else {
                			writer.write("<a href='" + url + "'>License</a>");
                    	}
                	} else {
                		// Bundles with neither source are shown as Unknown.
                		writer.write("Unknown");
                	}
				}
				
				writer.write("</td>");
				writer.write("</tr>");
				
			}
		}
		
		writer.write("</table>");
		writer.write("</div>");
		writer.write("<div class='footer'></div>");
		writer.write("</body>");
		writer.write("</html>");
		writer.flush();
		writer.close();
	}
	
	/**
	 * Precedence: the description attribute, then the known name of the link attribute or header
	 * URL, then the text after the last comma of the properties entry, then the word License.
	 */
	protected String getLicenseName(AttributeString license, BundleInfo info) throws IOException {
		if (license.getAttribute("description") != null) {
			return license.getAttribute("description");
		}
		
		String url = license.getString();
		if (license.getAttribute("link") != null) {
			url = license.getAttribute("link");
		}
		String result = LICENSE_NAMES.get(url);
		
		if (result == null) {
			if (licenses.containsKey(info.getSymbolicName())) {
				url = (String) licenses.get(info.getSymbolicName());
				
				if (url.contains(",")) {
					int index = url.lastIndexOf(',');
					result = url.substring(index + 1).trim();
				} 
			}

			if (result == null) {
				result = "License";
			}	
		}
		
		return result;
	}

	/**
	 * The properties entry wins over the manifest: its part before the last comma is the link.
	 */
	protected String getLicenseURL(AttributeString license, BundleInfo info) throws IOException {
		if (licenses.containsKey(info.getSymbolicName())) {
			String url = (String) licenses.get(info.getSymbolicName());
			// A key mapped to null gives null.
			if (url != null) {
				if (url.contains(",")) {
					int index = url.lastIndexOf(',');
					return url.substring(0, index).trim();
				} else {
					return url;
				}
			} else {
				return null;
			}
		} 
		
		String link = license.getString();
		if (license.getAttribute("link") != null) {
			return license.getAttribute("link");
		}		
		
		// For a comma-separated header, the first piece that is a known license URL is used;
		// pieces are compared untrimmed, so one preceded by a space cannot match.
		if (link.contains(",")) {
			String[] links = link.split(",");
			for (String l : links) {
				if (LICENSE_NAMES.containsKey(l)) {
					return l;
				}
			}
		}
		
		return link;
	}

	
	/**
	 * Reads the manifest of each directory in the list, skipping those without a readable one.
	 */
	protected List getManifests(List dirs) throws IOException {
		List result = new ArrayList();
		
		for (Iterator it = dirs.iterator(); it.hasNext(); ) {
			File dir = (File) it.next();
			Manifest manifest = getManifest(dir);
			if (manifest != null) {
				result.add(manifest);
			}
		}
		
		return result;
	}
	
	protected Manifest getManifest(File dir) throws IOException {
		if (dir.isDirectory()) {
			// The lower-case file name is looked up as written, so on a case-sensitive file system
			// MANIFEST.MF is not found.
			File file = new File(dir, "META-INF/manifest.mf");
			if (file.exists() && file.canRead()) {
				FileInputStream istrm = new FileInputStream(file);
				try {
					return new Manifest(istrm);
				} finally {
					istrm.close();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the files from a set of file sets.
	 * 
	 * @param filesets A list of FileSet objects.
	 * 
	 * @return A list of the File objects from the file sets.
	 */
	protected List<File> getFiles(List filesets) {
		List<File> results = new ArrayList<>();
		
		for (Iterator it = filesets.iterator(); it.hasNext();) {
			FileSet fileset = (FileSet) it.next();
			results.addAll(getFiles(fileset));
		}
		
		return results;
	}
	
	/**
	 * Flattens a map whose values are lists into one list in map iteration order; any other value
	 * type fails the cast.
	 */
	protected List getValues(Map collection) {
		List result = new ArrayList();
		
		for (Object val : collection.values()) {
			result.addAll((List) val);
		}
		
		return result;
	}
	
	
	/**
	 * Gets the files from a file set.
	 * 
	 * @param fileset The FileSet object to get the files from.
	 * 
	 * @return A list of the File objects from the file set.
	 */
	protected List<File> getFiles(FileSet fileset) {
		List<File> result = new ArrayList<>();
		
		FileScanner scanner = fileset.getDirectoryScanner(getProject());
		String[] files = scanner.getIncludedFiles();
		for (int i = 0; i < files.length; i++) {
			log("Adding file " + files[i]);
			// The scanner returns paths relative to its base directory, so each is joined with it
			// to give a usable file.
			result.add(new File(scanner.getBasedir(), files[i]));
		}

		return result;
	}
	
	public void setDest(String directory) {
		destdir = directory;
	}
	
	public void setSrcdir(String source) {
		srcdir = source;
	}
	
	/**
	 * The path is resolved against the project; a missing or unreadable file is ignored, and
	 * repeated calls merge entries, later ones winning.
	 */
	public void setLicenses(String location) throws Exception {
		File file = getProject().resolveFile(location);
		
		if (file.exists() && file.canRead()) {
			Properties props = new Properties();
			FileInputStream istrm = new FileInputStream(file);
			try {
				props.load(istrm);
			} finally {
				istrm.close();
			}
			licenses.putAll(props);
		}
	}

	public void setAdditionalPackages(String packages) {
		this.additionalPackages = packages;
	}

	
	public void addConfiguredBundles(FileSet bundles) {
		components.add(bundles);
	}

	/**
	 * Each WSDL is parsed at configuration time, before execute; a file with no REST services is
	 * logged and skipped, while a parse error fails configuration.
	 */
	public void addConfiguredWsdls(FileSet wsdls) throws WSDLException, IOException {
		List<File> files = getFiles(wsdls);
		if ((files != null) && !files.isEmpty()) {
			for (File file : files) {
				DocumentedWSDL wsdl = DocumentedWSDL.readFrom(new FileDataSource(file));
				if (wsdl != null) {
					this.wsdls.add(wsdl);
				} else {
					log("WARNING: The file [" + file + "] does not contain REST services.");
				}
			}
		}
	}
	
	/**
	 * Swagger files are parsed at configuration time and added whatever readFrom returns.
	 */
	public void addConfiguredSwagger(FileSet swagger) throws Exception {
		List<File> files = getFiles(swagger);
		if ((files != null) && !files.isEmpty()) {
			for (File file : files) {
				swaggers.add(DocumentedSwagger.readFrom(new FileDataSource(file)));
			}
		}
	}

	
	public void addConfiguredSupportBundles(FileSet bundles) {
		support.add(bundles);
	}

	
	public void setStyle(String style) {
		this.style = style;
	}
	
	public void setTemplates(String templates) {
		this.templates = templates;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setJavadocs(boolean generate) {
		this.javadocs = generate;
	}
	
	public void setIndexPageName(String indexPageName) {
		this.indexPageName = indexPageName;
	}
	
	/**
	 * Pairs a header entry with the package it resolved to, for templates that show both the
	 * package and the attributes the bundle declared.
	 */
	public class AttributePackage {
		private AttributeString attr;
		private PackageInfo pkg;
		
		public AttributePackage(AttributeString attr, PackageInfo pkg) {
			this.attr = attr;
			this.pkg = pkg;
		}
		
		public PackageInfo getPackage() throws Exception {
			return pkg;
		}
		
		/**
		 * Copies the attribute names into an array; null when the entry has no name collection.
		 */
		public String[] getAttributes() {
			if (attr.getAttributeNames() != null) {
				List<String> result = new ArrayList<String>();
				for (String name : attr.getAttributeNames()) {
					result.add(name);
				}
				return result.toArray(new String[result.size()]);
			} else {
				return null;
			}
		}
		
		public String getAttribute(String name) {
			return attr.getAttribute(name);
		}
	}

	
	/**
	 * Pairs a service entry with its resolved ServiceInfo in the same way for bundle pages.
	 */
	public class AttributeService {
		private AttributeString attr;
		private ServiceInfo service;
		
		public AttributeService(AttributeString attr, ServiceInfo service) {
			this.attr = attr;
			this.service = service;
		}
	
		public ServiceInfo getService() throws Exception {
			return service;
		}
	
		public String[] getAttributes() {
			if (attr.getAttributeNames() != null) {
				List<String> result = new ArrayList<String>();
				for (String name : attr.getAttributeNames()) {
					result.add(name);
				}
				return result.toArray(new String[result.size()]);
			} else {
				return null;
			}
		}
		
		public String getAttribute(String name) {
			return attr.getAttribute(name);
		}
	}
	
	/**
	 * Pairs an entry holding a bundle key with the bundle it resolved to, used for package,
	 * service and required-bundle tables.
	 */
	public class AttributeBundle {
		private AttributeString attr;
		private BundleInfo bundle;
		
		public AttributeBundle(AttributeString attr, BundleInfo bundle) {
			this.attr = attr;
			this.bundle = bundle;
		}
		
		public BundleInfo getBundle() {
			return bundle;
		}

		public String[] getAttributes() {
			if (attr.getAttributeNames() != null) {
				List<String> result = new ArrayList<String>();
				for (String name : attr.getAttributeNames()) {
					result.add(name);
				}
				return result.toArray(new String[result.size()]);
			} else {
				return null;
			}
		}
		
		public String getAttribute(String name) {
			return attr.getAttribute(name);
		}
	}
	
	/**
	 * The jar stays open for the life of the task, and every manifest getter reads from it again
	 * on each call.
	 */
	public class BundleInfo {
		JarFile file;
		List<AttributeString> consumes = new ArrayList<>();
		List<AttributeString> provides = new ArrayList<>();
		List<AttributeString> imports = new ArrayList<>();
		List<AttributeString> exports = new ArrayList<>();
		List<AttributeString> requires = new ArrayList<>();
		List ocds = new ArrayList();
		
		BundleInfo(File file) throws IOException {
			this.file = new JarFile(file);
		}

		public String getFilename() {
			return this.file.getName();
		}
		
		/**
		 * Both Bundle-SymbolicName and Bundle-Version are required; anything else in the jar is
		 * not checked.
		 */
		public boolean isValidBundle() throws IOException {
			String name = getManifestAttribute("Bundle-SymbolicName");
			String version = getManifestAttribute("Bundle-Version");
			return ((name != null) && (version != null));			
		}
		
		/**
		 * Blank or missing headers give null, which sends the license page to the properties file.
		 */
		public AttributeString getLicense() throws IOException {
			String license = getManifestAttribute("Bundle-License");
			if ((license != null) && (license.trim().length() > 0)) {
				return new AttributeString(license.trim());				
			} else {
				return null;
			}
		}
		
		/**
		 * Only the attribute names, for templates that fetch each value through
		 * getManifestAttribute.
		 */
		public String[] getManifestAttributes() throws IOException {
			Attributes attrs = file.getManifest().getMainAttributes();
			if (attrs != null) {
				Set keys = attrs.keySet();
				if (keys != null) {
					List<String> result = new ArrayList<String>();
					
					for (Iterator it = keys.iterator(); it.hasNext(); ) {
						result.add(it.next().toString());
					}
					
					return result.toArray(new String[result.size()]);
				}
			}
			
			return null;
		}
		
		/**
		 * Imports, exports and requires are resolved at render time, after every bundle has been
		 * processed.
		 */
		public AttributePackage[] getImports() throws Exception {
			return getAttributePackages(imports);
		}
		
		public AttributePackage[] getExports() throws Exception {
			return getAttributePackages(exports);
		}
		
		public AttributeBundle[] getRequires() throws Exception {
			return getAttributeBundles(requires);
		}
		
		/**
		 * Sorts the provides list in place by name on each call, then skips names with no
		 * ServiceInfo; null when nothing is provided.
		 */
		public AttributeService[] getProvides() {
			if (!provides.isEmpty()) {
				List<AttributeService> result = new ArrayList<>();
				
				Collections.sort(provides, new AttributeStringComparator());
				
				for (AttributeString attr : provides) {
					ServiceInfo service = getServiceInfo(attr.getString(), false);
					if (service != null) {
						result.add(new AttributeService(attr, service));
					}
				}
				return result.toArray(new AttributeService[result.size()]);
			} else {
				return null;
			}
		}
		
		public AttributeService[] getConsumes() {
			if (consumes.size() > 0) {
				List<AttributeService> result = new ArrayList<>();
				
				Collections.sort(consumes, new AttributeStringComparator());
				
				for (AttributeString attr : consumes) {
					ServiceInfo service = getServiceInfo(attr.getString(), false);
					if (service != null) {
						result.add(new AttributeService(attr, service));
					}
				}
				return result.toArray(new AttributeService[result.size()]);
			} else {
				return null;
			}
		}
		
		public String getManifestAttribute(String name) throws IOException {
			return file.getManifest().getMainAttributes().getValue(name);
		}

		public String getBundleVersion() throws IOException {
			return getManifestAttribute("Bundle-Version");
		}
		
		public String getSymbolicName() throws IOException {
			// The header goes through AttributeString and only getString is kept, the same form
			// used for other header entries, so page names and keys use that form.
			return new AttributeString(getManifestAttribute("Bundle-SymbolicName")).getString();
		}
		
		public String getBundlePageName() throws IOException {		 
			return "bundle-" + getSymbolicName() + ".html";
		}
		
		public String getBundleFullName() throws IOException {
			return getSymbolicName() + "-" + getManifestAttribute("Bundle-Version");
		}
		
		/**
		 * Symbolic name and version joined by a dash, for example org.example.core with version
		 * 1.2.0 gives org.example.core-1.2.0.
		 */
		public String getBundleKey() throws IOException {
			return getBundleFullName();
		}
		
		/**
		 * Bundle-Name when present, otherwise the symbolic name.
		 */
		public String getBundleName() throws IOException {
			String result = getManifestAttribute("Bundle-Name");
			
			if (result == null) {
				result = getSymbolicName();
			}
			
			return result;
		}
		
		/**
		 * Falls back to the default form when the manifest cannot be read.
		 */
		public String toString() {
			try {
				return getBundleFullName();
			} catch (Exception e) {
				return super.toString(); 
			}
		}
	}
	
	/**
	 * One exported or imported package; the version is the one passed by whichever bundle created
	 * it.
	 */
	public class PackageInfo {
		String name;
		VersionRange version;

		List<AttributeString> exportedBy = new ArrayList<>();
		List<AttributeString> importedBy = new ArrayList<>();
		
		PackageInfo(String name, VersionRange version) {
			this.name = name.trim();
			this.version = version;
		}
		
		public String getPackagePageName() {
			return "package-" + name + ".html";
		}
		
		/**
		 * The version range is appended with a dash when present, so two packages with one name
		 * still differ here.
		 */
		public String getPackageFullName() {
			if (version == null) {
				return name;
			} else {
				return name + "-" + version;
			}
		}
		
		public String getPackageName() {
			return this.name;
		}
		
		public AttributeBundle[] getExportedBy() throws Exception {
			return getAttributeBundles(exportedBy);
		}

		public AttributeBundle[] getImportedBy() throws Exception {
			return getAttributeBundles(importedBy);
		}
	}
	
	/**
	 * Holds the bundle keys that provide and consume one service interface.
	 */
	public class ServiceInfo {
		String name;
		/**
		 * Set only by generateJavadocs when sources were found; null otherwise.
		 */
		String doc;

		private List<AttributeString> providedBy = new ArrayList<>();
		private List<AttributeString> consumedBy = new ArrayList<>();

		ServiceInfo(String name) {
			this.name = name;
		}
		
		public String getServiceDocumentation() {
			return doc;
		}
		
		public String getServiceName() {
			return name;
		}
		
		public String getServiceFullName() {
			return this.name;
		}
		
		public String getServicePageName() {
			return "service-" + name + ".html";
		}
		
		public AttributeBundle[] getProvidedBy() throws Exception {
			return getAttributeBundles(providedBy);
		}

		public AttributeBundle[] getConsumedBy() throws Exception {
			return getAttributeBundles(consumedBy);
		}
	}

	/**
	 * Wraps one object class definition for the properties templates.
	 */
	public class OCDInfo {

		OCD ocd;
		
		OCDInfo(OCD ocd) {
			this.ocd = ocd;
		}
		
		public OCD getOCD() {
			return ocd;
		}
		
		/**
		 * Only called for definitions that have attributes, as both properties generators skip the
		 * rest.
		 */
		public Collection<AD> getAttributes() {
			return ocd.getAttributeDefinitions().values();
		}
		
		/**
		 * Joins default values with a comma and space, so a and b give "a, b"; a null or empty
		 * array gives null.
		 */
		public String getDefaults(AD attr) {
			String[] defaults = attr.getDefaultValue();
			
			if ((defaults != null) && (defaults.length > 0)) {
				StringBuilder builder = new StringBuilder();
				for (String value : defaults) {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(value);
				}
				
				return builder.toString();
			} else {
				return null;
			}
		}
		
		public String getType(AD attr) {
			return new MetaTypeTask().getType(attr.getType());
		}
		
		/**
		 * Page name is built from the definition's ID.
		 */
		public String getPageName() {
			return "properties-" + ocd.getID() + ".html";
		}
	}
	
	/**
	 * Orders entries by their string part alone, ignoring attributes.
	 */
	private class AttributeStringComparator implements Comparator<AttributeString> {

		@Override
		public int compare(AttributeString o1, AttributeString o2) {
			return o1.getString().compareTo(o2.getString());
		}

	}

	
}
