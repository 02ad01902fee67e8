package com.ixroza.ant.osgi.analyzer;

import org.apache.tools.ant.Project;

/**
 * Implemented by components that need the Ant project passed in.
 */
public interface ProjectAware {

	/**
	 * Set the project
	 * @param project
	 */
	void setProject (Project project);
}
