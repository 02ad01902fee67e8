/*
 * An output page with a header, a footer, a writer for its body, and a link.
 */
package com.ixroza.ant.osgi.analyzer;

import java.io.IOException;
import java.io.Writer;

public interface Page {

	void writeHeader (String title) throws IOException;
	
	void writeFooter () throws IOException;
	
	Writer getWriter () throws IOException;
	
	String getLink () throws IOException;
}
