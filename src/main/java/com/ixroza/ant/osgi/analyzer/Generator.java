/*
 * Looks up, creates and returns the root of named output pages.
 */
package com.ixroza.ant.osgi.analyzer;

public interface Generator {

	Page getPage (String name);
	
	Page createPage (String name);
	
	Page getRootPage ();
}
