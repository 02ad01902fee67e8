package com.ixroza.ant.osgi;

import java.io.IOException;
import java.io.Writer;

/**
 * The result of a {@link Validation} assessment.
 */
public interface ValidationResult {

	/**
	 * Returns the status of the component assessment
	 */
	Status getStatus();
	
	/**
	 * Returns the validation instance that created this result.
	 */
	Validation getValidation();
	
	/**
	 * Write the reults of the validation to the writer, typically the document
	 * should be keyed by the component name, any decriptions, and the assessment
	 * results (typically a true/false).  If any non-simple values are being
	 * indicated (true/false) then a table should be present listing the failed
	 * requirements.
	 * 
	 * @param writer
	 * @throws IOException
	 */
	void writeTo(Writer writer) throws IOException;
	
	/**
	 * The status describing the overall result for the {@link Validation} component
	 */
	
	public static enum Status {
		/** Indicates that the requirements essesed by the validation component have not been met, errors will be logged */
		FAILED,
		/** Indicates that the requirements essesed by the validation component have not been met, but no fault occured */
		WARNING,
		/** Indicates thata the requierements have been met */
		PASS;
	}
}
