/*
 * Metatype attribute definitions that also report required state and string minimum and maximum.
 */
package com.ixroza.ant.osgi;

import org.osgi.service.metatype.AttributeDefinition;

public interface ExtendedAttributeDefinition extends AttributeDefinition {
	boolean isRequired();
	String getMax();
	String getMin();
}
