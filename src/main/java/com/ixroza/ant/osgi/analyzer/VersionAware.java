/*
 * Lets a component receive an OSGi framework Version.
 */
package com.ixroza.ant.osgi.analyzer;

import org.osgi.framework.Version;

public interface VersionAware {

	void setVersion (Version version);
}
