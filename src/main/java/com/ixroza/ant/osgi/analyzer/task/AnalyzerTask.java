/*
 * Runs a fixed list of analyzers, here one SchemaAnalyzer on a new SimpleGraph, over every jar of
 * the bundle file sets and writes their pages through a SimpleGenerator rooted at destdir. The
 * root page index.html gets its head and body opening first and its closing tags last, so whatever
 * the analyzers add falls in between. Each analyzer is called in a set order: setVersion if it is
 * VersionAware, then prepare, then for each jar startBundle, analyzeEntry for each entry and
 * endBundle, and finally complete.
 */
package com.ixroza.ant.osgi.analyzer.task;

import com.ixroza.ant.graph.impl.SimpleGraph;
import com.ixroza.ant.osgi.analyzer.Analyzer;
import com.ixroza.ant.osgi.analyzer.Page;
import com.ixroza.ant.osgi.analyzer.VersionAware;
import com.ixroza.ant.osgi.analyzer.db.SchemaAnalyzer;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.osgi.framework.Version;

/**
 * Runs the analyzers over each entry of a set of bundles and writes their pages, with a root page
 * around what they add to it.
 */
public class AnalyzerTask extends Task
{
	private static final String ROOT_PAGE = "index.html";

	private List<FileSet> bundles = new ArrayList<FileSet>();
	private String destdir;
	private String version;

	public void addConfiguredBundles(FileSet bundles)
	{
		this.bundles.add(bundles);
	}

	public void setDestdir(String destdir)
	{
		this.destdir = destdir;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	@Override
	public void execute() throws BuildException
	{
		if (destdir == null)
		{
			throw new BuildException("A destdir attribute must be provided");
		}
		new File(destdir).mkdirs();
		SimpleGenerator generator = new SimpleGenerator(destdir);
		generator.setRootPage(ROOT_PAGE);
		Analyzer[] analyzers = { new SchemaAnalyzer(new SimpleGraph()) };
		try
		{
			Page root = generator.getRootPage();
			Writer writer = root.getWriter();
			writer.write("<html>");
			// The flush puts "<html>" in the page before writeHeader writes to it.
			writer.flush();
			// With version "7.1" the title is "7.1 Bundle Analysis" and the heading "Bundle
			// analysis of build 7.1"; without a version, both leave out the number.
			root.writeHeader((version == null ? "" : version + " ") + "Bundle Analysis");
			writer.write("<body><h1>Bundle analysis" + (version == null ? "" : " of build " + version) + "</h1>");
			writer.close();

			for (Analyzer analyzer : analyzers)
			{
				if (analyzer instanceof VersionAware && version != null)
				{
					((VersionAware) analyzer).setVersion(Version.parseVersion(version));
				}
				analyzer.prepare(generator);
			}
			for (FileSet fileset : bundles)
			{
				FileScanner scanner = fileset.getDirectoryScanner(getProject());
				for (String name : scanner.getIncludedFiles())
				{
					log("Analyzing [" + name + "]");
					JarFile jar = new JarFile(new File(scanner.getBasedir(), name));
					try
					{
						for (Analyzer analyzer : analyzers)
						{
							analyzer.startBundle(jar, generator);
						}
						// Each entry goes to every analyzer before the next entry is read.
						for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
						{
							JarEntry entry = entries.nextElement();
							for (Analyzer analyzer : analyzers)
							{
								analyzer.analyzeEntry(jar, entry, generator);
							}
						}
						for (Analyzer analyzer : analyzers)
						{
							analyzer.endBundle(jar, generator);
						}
					}
					finally
					{
						jar.close();
					}
				}
			}
			for (Analyzer analyzer : analyzers)
			{
				analyzer.complete(generator);
			}

			writer = generator.getRootPage().getWriter();
			writer.write("</body></html>");
			writer.close();
		}
		catch (Exception e)
		{
			// Any failure, such as an IOException from a jar or a version that
			// Version.parseVersion rejects, ends the build as a BuildException.
			throw new BuildException(e);
		}
	}
}
