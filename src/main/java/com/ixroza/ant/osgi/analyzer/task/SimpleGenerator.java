/*
 * Writes HTML pages as files in one directory. All page objects share this generator's single
 * writer: asking a page for its writer flushes the previous writer and closes it if it was for
 * another file. It then opens the page's own file in append mode. A file is deleted only the first
 * time any page with that name asks for a writer, so several page objects for one name build up a
 * single file.
 */
package com.ixroza.ant.osgi.analyzer.task;

import com.ixroza.ant.osgi.analyzer.Generator;
import com.ixroza.ant.osgi.analyzer.Page;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

public class SimpleGenerator implements Generator
{
	private String dir;
	private String root;
	private String[] stylesheets = {"default.css"};

	public SimpleGenerator(String dir)
	{
		super();
		this.dir = dir;
	}

	public void setStylesheets(String[] stylesheets)
	{
		this.stylesheets = stylesheets;
	}

	public void setRootPage(String root)
	{
		this.root = root;
	}

	private Writer writer;
	private File currentFile;
	/**
	 * Files already started afresh by this generator; later writers for the same file append
	 * instead of deleting it.
	 */
	private Set<File> written = new HashSet<File>();

	private class SimplePage implements Page
	{
		private File file;

		public SimplePage(String name)
		{
			this.file = new File(dir, name); 
		}
		
		@Override
		public void writeHeader(String title) throws IOException
		{
			// Writes only the head element, with one stylesheet link per configured name, used as
			// given as a relative href.
			Writer writer = getWriter();
			writer.write("<head>");
			writer.write("<title>" + title + "</title>");
			for(String stylesheet: stylesheets)
			{
				writer.write("<link rel='stylesheet' type='text/css' href='" + stylesheet + "'/>");
			}
			writer.write("</head>");
			writer.flush();
		}
		
		@Override
		public void writeFooter() throws IOException
		{
		}
		
		@Override
		public Writer getWriter() throws IOException
		{
			if (writer != null)
			{
				try
				{
					// Flush and close failures on the old writer are swallowed so that opening the
					// next page still goes ahead.
					writer.flush();
					if (!file.equals(currentFile))
					{
						writer.close();
					}
				}
				catch(IOException ex) {}
			}
			// a page is started afresh the first time it is written, and added to after that
			if (written.add(file))
			{
				file.delete();
			}
			// Append mode keeps what earlier writers put in the same file.
			writer = new FileWriter(file, true);
			currentFile = file;
			return writer;
		}

		@Override
		public String getLink() throws IOException
		{
			return file.getName();
		}
	}
	
	@Override
	public Page getPage(String name)
	{
		return new SimplePage(name);
	}

	@Override
	public Page createPage(String name)
	{
		return new SimplePage(name);
	}

	@Override
	public Page getRootPage()
	{
		// setRootPage must be called first, because a null child name makes the File constructor
		// throw NullPointerException.
		return new SimplePage(root);
	}
}
