/*
 * Checks that every imported package under three product prefixes is exported by some bundle in a
 * version the import's range accepts. validate walks each bundle's imports, and findExporter looks
 * through all bundles' exports for a matching name and version. Unmatched imports are grouped per
 * bundle as ValidationError entries, printed through log, and returned in an
 * ImportValidationResult, which reports FAILED if any remain and renders them as HTML.
 */
package com.ixroza.ant.osgi;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Version;

/**
 * This validator ensures that each imported product package is exported by some bundle
 * in a version that the import's range accepts.
 */
public class PackageImportValidator implements Validation {

	/**
	 * Wraps the per-bundle errors of one validate call; validate always passes a non-null set, and
	 * a null or empty set counts as a pass.
	 */
	private class ImportValidationResult implements ValidationResult {
		private Set<ValidationError> errors;
		private Validation validator;

		public ImportValidationResult(Validation validator, Set<ValidationError> errors) {
			this.errors = errors;
			this.validator = validator;
		}

		@Override
		public Status getStatus() {
			return errors != null && !errors.isEmpty() ? Status.FAILED : Status.PASS;
		}

		@Override
		public void writeTo(Writer writer) throws IOException {
			for (ValidationError error : this.errors) {
				// Each failing bundle gets a heading linking to its page, followed by a list of
				// its unmatched imports.
				writer.write("<h3><a href='" + error.bundle.getBundlePageName() + "'>" + error.bundle.getSymbolicName() + "</a> is missing exports for the following imports:</h3>");
				writer.write("<ul>");
				for (AttributeString missing : error.missing) {
					writer.write("<li>" + missing + "</li>");
				}
				writer.write("</ul>");
				writer.write("<br/>");
			}
		}

		@Override
		public Validation getValidation() {
			return validator;
		}
	}

	/**
	 * Unmatched imports of one bundle; without equals it is compared by identity, so repeated adds
	 * of one instance keep a single entry.
	 */
	private class ValidationError {
		private BundleInfoTask.BundleInfo bundle;
		private Set<AttributeString> missing = new HashSet<AttributeString>();

		public ValidationError(BundleInfoTask.BundleInfo bundle) {
			this.bundle = bundle;
		}

		public void addError(AttributeString error) {
			missing.add(error);
		}
	}

	@Override
	public String getName() {
		return "Package Import Validation";
	}

	@Override
	public String getDescription() {
		return "Validates that there is a valid package exported for all bundle imports";
	}

	@Override
	public ValidationResult validate(Collection<BundleInfoTask.BundleInfo> bundles, Collection<BundleInfoTask.ServiceInfo> services) throws Exception {
		Set<ValidationError> errors = new HashSet<PackageImportValidator.ValidationError>();

		for (BundleInfoTask.BundleInfo bundle : bundles) {
			// Created for every bundle but added to the set only on its first unmatched import, so
			// bundles with no problems never appear.
			ValidationError error = new ValidationError(bundle);
			for (AttributeString imported : bundle.imports) {
				String pkg = imported.getString();
				// Imports outside these prefixes, such as org.osgi.framework, are not checked and
				// can never fail.
				if (pkg.startsWith("com.ixroza") || pkg.startsWith("com.digev") || pkg.startsWith("com.akana")) {
					BundleInfoTask.BundleInfo exporter = findExporter(imported, bundles);
					if (exporter == null) {
						log("Exporter of [" + imported + "] not found");
						error.addError(imported);
						errors.add(error);
					}
				}
			}
		}

		return new ImportValidationResult(this, errors);
	}

	/**
	 * Returns the first bundle, in collection order, that exports the same package name in an
	 * accepted version; a bundle may match its own import.
	 */
	private BundleInfoTask.BundleInfo findExporter(AttributeString imported, Collection<BundleInfoTask.BundleInfo> bundles) {
		for (BundleInfoTask.BundleInfo bundle : bundles) {
			for (AttributeString exported : bundle.exports) {
				if (exported.getString().equals(imported.getString())) {
					// An export with no version attribute parses as the empty version 0.0.0, while
					// a malformed one throws IllegalArgumentException out of validate.
					Version exportedVersion = Version.parseVersion(exported.getAttribute("version"));
					VersionRange importedVersion = VersionRange.parseVersion(imported.getAttribute("version"));
					// A name match with a version outside the range does not end the search; other
					// exports of the same package are still tried.
					if (importedVersion.includes(exportedVersion)) {
						return bundle;
					}
				}
			}
		}

		// Null means no bundle exports the package in an accepted version, which validate records
		// as an error.
		return null;
	}

	protected void log(String message) {
		System.out.println(message);
	}


}
