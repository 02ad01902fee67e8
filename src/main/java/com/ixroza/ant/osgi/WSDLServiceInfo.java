package com.ixroza.ant.osgi;

/**
 * A nested service of WSDLGenerationTask: the class to describe and the root of its paths.
 */
public class WSDLServiceInfo {
	private String name;
	private String root;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getRoot() {
		return root;
	}
	
	public void setRoot(String root) {
		this.root = root;
	}
}
