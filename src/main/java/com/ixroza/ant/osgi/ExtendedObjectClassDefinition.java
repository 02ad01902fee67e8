/*
 * Metatype object class definitions that also say whether they describe factories.
 */
package com.ixroza.ant.osgi;

import org.osgi.service.metatype.ObjectClassDefinition;

public interface ExtendedObjectClassDefinition extends ObjectClassDefinition {
	boolean isFactory();
}
