package com.ixroza.ant.osgi;

import java.util.Collection;

/**
 * Represents a validation that can be performed on a bundle deployment.<p/>
 * 
 * Each Validation component is expected to be defined with a name and description
 * that identifies the component and indicates its intended analysis.<p/>
 *
 * The {@link #validate(Collection, Collection)} method is called to perform the validation
 * on the collected bundle and service information.  It returns an instance of
 * {@link ValidationResult} if the bundles were processed successfully, and throws
 * an exception if they cannot be processed without an error occurring.<p/>
 * 
 * All results are expected to have a status associated indicating how the bundle
 * faired under the assessment performed by the class.  This status can be:
 * <ul>
 * <li>{@linkplain ValidationResult.Status#PASS PASS} - the bundle fulfills the requirements set by the assessment.</li>
 * <li>{@linkplain ValidationResult.Status#WARNING WARNING} - the bundle does not violate the requirements, but it does not conform to the specification.</li>
 * <li>{@linkplain ValidationResult.Status#FAILED FAILED} - the bundle violates the requirments set by the assessment.</li>
 * </ul>
 * Each Validation component must define the circumstances in which these results are generated,
 * implementations can include multiple components to perform differentiated assessments.
 */
public interface Validation {

	/**
	 * Returns the name of the validation component
	 */
	String getName();

	/**
	 * Returns the description of what the component does
	 */
	String getDescription();
	
	/**
	 * Validates the bundle and service information that has been parsed from
	 * OSGi bundles.
	 */
	ValidationResult validate(Collection<BundleInfoTask.BundleInfo> bundles, Collection<BundleInfoTask.ServiceInfo> services) throws Exception;
}
