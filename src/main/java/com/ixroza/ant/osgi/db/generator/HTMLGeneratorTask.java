/*
 * An Ant task that turns versioned XML schema files into HTML documentation. Files from nested
 * filesets are kept only when their name carries a three-part version before ".xml". They are
 * sorted by that version and parsed oldest first into one shared graph through a single parser.
 * Before each parse, the context's version field is set so the parser sees the current file's
 * version. The collected tables, views and actions are then written as pages under destdir, with
 * index.html as the overview page.
 */
package com.ixroza.ant.osgi.db.generator;

import com.ixroza.ant.graph.impl.SimpleGraph;
import com.ixroza.ant.osgi.analyzer.db.Action;
import com.ixroza.ant.osgi.analyzer.db.AnalyzerContext;
import com.ixroza.ant.osgi.analyzer.db.DOMSchemaParser;
import com.ixroza.ant.osgi.analyzer.db.HTMLSchemaWriter;
import com.ixroza.ant.osgi.analyzer.db.TableNode;
import com.ixroza.ant.osgi.analyzer.db.ViewNode;
import com.ixroza.ant.osgi.analyzer.task.SimpleGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.osgi.framework.Version;
import org.xml.sax.SAXException;

public class HTMLGeneratorTask extends Task
{
	/**
	 * The reluctant prefix leaves the most digits to the group, so "schema12.1.0.xml" captures
	 * "12.1.0". A name such as "schema.xml" does not match.
	 */
	static final Pattern FILENAME_PATTERN = Pattern.compile(".+?(\\d+\\.\\d+\\.\\d+)\\.xml");

	private List<FileSet> files = new ArrayList<FileSet>();
	private String destdir;
	private String version;
	private String[] stylesheets;

	
	
	public void addConfiguredSchema(FileSet schemas)
	{
		this.files.add(schemas);
	}
	
	public void setDestdir(String destdir)
	{
		this.destdir = destdir;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public void setStyleSheets(String stylesheets)
	{
		// Splits on runs of whitespace or commas, so "a.css, b.css" gives a.css and b.css.
		this.stylesheets = stylesheets.split("[\\s,]+");
	}
	
	@Override
	public void execute() throws BuildException
	{
		List<File> schemas = new ArrayList<File>(); 
		for (FileSet set: files)
		{
			schemas.addAll(getFiles(set));
		}
		// With no matching files at all the task does nothing and reports no error.
		if (!schemas.isEmpty())
		{
			try
			{
				List<VersionedFile> versioned = getVersionedFiles(schemas);
				// OSGi versions compare numerically, so 1.10.0 sorts after 1.9.0, unlike a plain
				// string sort.
				Collections.sort(versioned, new Comparator<VersionedFile>()
				{
					@Override
					public int compare(VersionedFile file1, VersionedFile file2)
					{
						return file1.version.compareTo(file2.version);
					}
				});
				
				SimpleAnalyzerContext context = new SimpleAnalyzerContext();
				
				// One parser and one graph serve every file, so each later version is parsed on
				// top of what the earlier ones built.
				DOMSchemaParser parser = new DOMSchemaParser(new SimpleGraph());
				for (VersionedFile file: versioned)
				{
					// Must be set before parse so that getCurrentResourceVersion reports the file
					// being parsed.
					context.version = file.version;
					log("Parsing [" + file.file + "] version [" + file.version + "]");
					parser.parse(new FileInputStream(file.file), context);
				}
				SimpleGenerator generator = new SimpleGenerator(destdir);
				HTMLSchemaWriter writer = new HTMLSchemaWriter();
				writer.setOverviewPage("index.html");
				if (version != null)
				{
					// A version string that is not in OSGi form makes the Version constructor
					// throw IllegalArgumentException, which is not wrapped here.
					writer.setVersion(new Version(version));
				}
				if (stylesheets != null)
				{
					generator.setStylesheets(stylesheets);
				}
				writer.generate(context, generator);
			}
			catch (FileNotFoundException e)
			{
				// Each checked failure is wrapped in BuildException so that Ant reports the build
				// as failed.
				throw new BuildException(e);
			}
			catch (ParserConfigurationException e)
			{
				throw new BuildException(e);
			}
			catch (SAXException e)
			{
				throw new BuildException(e);
			}
			catch (IOException e)
			{
				throw new BuildException(e);
			}
		}
	}
	
	protected List<File> getFiles(FileSet fileset)
	{
		List<File> result = new ArrayList<File>();
		// Included paths are relative to the scanner's base directory and are resolved against it.
		FileScanner scanner = fileset.getDirectoryScanner(getProject());
		String[] files = scanner.getIncludedFiles();
		for (int i = 0; i < files.length; i++)
		{
			log("Adding file " + files[i]);
			result.add(new File(scanner.getBasedir(), files[i]));
		}
		return result;
	}
	
	protected List<VersionedFile> getVersionedFiles(List<File> files)
	{
		List<VersionedFile> result = new ArrayList<VersionedFile>();
		for(File file: files)
		{
			Matcher matcher = FILENAME_PATTERN.matcher(file.getName());
			// Files whose names lack the version pattern are dropped silently, without a log line.
			if (matcher.matches())
			{
				result.add(new VersionedFile(Version.parseVersion(matcher.group(1)), file));
			}
		}
		return result;
	}
	
	protected class VersionedFile
	{
		private Version version;
		private File file;
		
		public VersionedFile(Version v, File file)
		{
			version = v;
			this.file = file;
		}

		@Override
		public String toString()
		{
			return "Versioned file [" + version + "][" +file.getName() + "]";
		}
	}
	
	/**
	 * Holds the parsed tables and views keyed by name, so adding a second item with the same name
	 * replaces the first. Actions are kept in the order they were added.
	 */
	private class SimpleAnalyzerContext implements AnalyzerContext
	{
		private Map<String, TableNode> tables = new HashMap<String, TableNode>();
		private Map<String, ViewNode> views = new HashMap<String, ViewNode>();
		private List<Action> actions = new ArrayList<Action>();
		private Version version;
		
		
		public TableNode getTable(String name)
		{
			return tables.get(name);
		}
		
		public void addTable(TableNode table)
		{
			// The key is taken from the name at the moment of adding; a later rename does not
			// re-key the map.
			tables.put(table.getName(), table);
		}
		
		public Iterable<TableNode> getTables()
		{
			return tables.values();
		}

		public Version getCurrentResourceVersion()
		{
			return version;
		}
		
		public ViewNode getView(String name)
		{
			return views.get(name);
		}
		
		public void addView(ViewNode view)
		{
			views.put(view.getName(), view);
		}
		
		public Iterable<ViewNode> getViews()
		{
			return views.values();
		}
		
		public void addAction(Action action)
		{
			actions.add(action);
		}
		
		public Iterable<Action> getActions()
		{
			return actions;
		}
	}
}
