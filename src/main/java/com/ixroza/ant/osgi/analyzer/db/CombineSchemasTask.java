/*
 * Ant task that merges a series of versioned schema XML files into one output document. execute
 * gathers files from every configured fileset and keeps those whose names end in a three-part
 * version before .xml. It sorts them in OSGi Version order and parses each in turn into one shared
 * graph and context, setting the context's current version before each file. It then discards the
 * collected actions, lets DOMSchemaWriter build a DOM from the context, and writes it indented to
 * destfile.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.impl.SimpleGraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.osgi.framework.Version;
import org.w3c.dom.Document;

public class CombineSchemasTask extends Task {
	
	/**
	 * The lazy prefix needs at least one character before the version: schema-1.2.3.xml yields
	 * 1.2.3, while a bare 1.2.3.xml does not match and is skipped.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile(".+?(\\d+\\.\\d+\\.\\d+)\\.xml");

	private List<FileSet> files = new ArrayList<FileSet>();
	private String destfile;
	private String schemaLocation;
	
	@Override
	public void execute () throws BuildException {
		
		if (destfile == null || files.isEmpty()) {
			log("Both a destfile and schema file(s) must be configured");
			return;
		}
		
		List<File> schemas = new ArrayList<File>();
		for (FileSet set : files) {
			schemas.addAll(getFiles(set));
		}
		
		FileOutputStream fos = null;
		
		// If the filesets match nothing, no output file is written at all; if files match but none
		// carries a version, an output is still generated from an empty context.
		if (!schemas.isEmpty()) {
			try {
				List<VersionedFile> versioned = getVersionedFiles(schemas);
				
				// Version comparison is numeric per part, so 1.10.0 sorts after 1.9.0, which a
				// plain string sort would not do. Sorting in ascending order means each file is
				// parsed after all older files have been applied to the shared graph and context.
				Collections.sort(versioned, new Comparator<VersionedFile>() {
					
					@Override
					public int compare(VersionedFile file1, VersionedFile file2) {
						return file1.version.compareTo(file2.version);
					}
				});
				
				DOMSchemaParser parser = new DOMSchemaParser(new SimpleGraph());
				SimpleAnalyzerContext context = new SimpleAnalyzerContext();
				
				for (VersionedFile file : versioned) {
					// Set before parse so the parser can read this file's version through
					// getCurrentResourceVersion.
					context.version = file.version;
					parser.parse(new FileInputStream(file.file), context);
				}
				
				// Actions recorded during parsing are dropped before generation, so the writer
				// sees only the tables and views.
				context.actions.clear();
				
				/*
				 * Generate the file
				 */
				
				log ("Destination File = " + destfile);
				
				File target = new File(destfile);
				
				log ("Destination file absolute path = " + target.getAbsolutePath());
				
				// Creates any missing parent directories; a bare file name has no parent and is
				// written to the working directory.
				if (!target.exists() && target.getParentFile() != null && !target.getParentFile().exists()) {
					target.getParentFile().mkdirs();
				}
				
				DOMSchemaWriter writer = new DOMSchemaWriter();
				writer.setSchemaLocation(schemaLocation);
				
				Document dom = writer.generate(context);
				
				DOMSource source = new DOMSource(dom);
				fos = new FileOutputStream(target);
				StreamResult result = new StreamResult(fos);
				
				getTransformer().transform(source, result);
				
			} catch (Exception e) {
				// Any failure, including a parse error, is rethrown as a BuildException; the
				// finally block still closes the output stream and ignores errors on close.
				throw new BuildException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Throwable t) {
						// Do nothing
					}
				}
			}
		}
		
	}
	
	public void addConfiguredSchema (FileSet schemas) {
		this.files.add(schemas);
	}
	
	public void setDestfile (String destfile) {
		this.destfile = destfile;
	}
	
	public void setSchemaLocation (String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}
	
	protected List<File> getFiles (FileSet fileset) {
		List<File> result = new ArrayList<File>();
		
		FileScanner scanner = fileset.getDirectoryScanner(getProject());
		
		String[] files = scanner.getIncludedFiles();
		
		for (int i = 0; i < files.length; i++) {
			log ("Adding schema file " + files[i]);
			result.add(new File(scanner.getBasedir(), files[i]));
		}
		
		return result;
	}
	
	/**
	 * Names that do not match are dropped silently rather than reported.
	 */
	protected List<VersionedFile> getVersionedFiles (List<File> files) {
		
		List<VersionedFile> result = new ArrayList<VersionedFile>();
		
		for (File file : files) {
			Matcher matcher = FILENAME_PATTERN.matcher(file.getName());
			if (matcher.matches()) {
				result.add(new VersionedFile(Version.parseVersion(matcher.group(1)), file));
			}
		}
		
		return result;
	}

	protected Transformer getTransformer () throws TransformerConfigurationException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// The Apache indent-amount output property sets two spaces per nesting level for
		// transformers that recognise it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		
		return transformer;
	}
	
	protected class VersionedFile {
		private Version version;
		private File file;
		
		public VersionedFile (Version v, File file) {
			this.version = v;
			this.file = file;
		}
		
		@Override
		public String toString() {
			return "Versioned file [" + version + "][" + file.getName() + "]";
		}
	}
	
	/**
	 * In-memory context in which tables and views are keyed by name, so adding a second one with
	 * the same name replaces the first; each accessor returns the live map values or list.
	 */
	private class SimpleAnalyzerContext implements AnalyzerContext {

		private Map<String, TableNode> tables = new HashMap<String, TableNode>();
		private Map<String, ViewNode> views = new HashMap<String, ViewNode>();
		private List<Action> actions = new ArrayList<Action>();
		/**
		 * Written directly by execute before each file is parsed.
		 */
		private Version version;
		
		@Override
		public TableNode getTable(String name) {
			return tables.get(name);
		}

		@Override
		public void addTable(TableNode table) {
			tables.put(table.getName(), table);
		}
		
		@Override
		public Iterable<TableNode> getTables() {
			return tables.values();
		}
		
		@Override
		public Version getCurrentResourceVersion() {
			return version;
		}

		@Override
		public ViewNode getView(String name) {
			return views.get(name);
		}

		@Override
		public void addView(ViewNode view) {
			views.put(view.getName(), view);
		}

		@Override
		public Iterable<ViewNode> getViews() {
			return views.values();
		}

		@Override
		public void addAction(Action action) {
			actions.add(action);
		}

		@Override
		public Iterable<Action> getActions() {
			return actions;
		}
	}

}
