/*
 * Hooks an analyzer implements to inspect bundle jars: preparation, completion, bundle start and
 * end, and each jar entry, each given the Generator.
 */
package com.ixroza.ant.osgi.analyzer;

import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public interface Analyzer {

	void prepare (Generator generator) throws Exception;
	
	void startBundle (JarFile jar, Generator generator) throws Exception;
	
	void analyzeEntry (JarFile jar, JarEntry entry, Generator generator) throws Exception;
	
	void endBundle (JarFile jar, Generator generator) throws Exception;
	
	void complete (Generator generator) throws Exception;
}
