/*
 * Checks that each bundle can reach the package of every service it consumes. validate takes the
 * package part of each consumed service name and asks declaresDependency whether the bundle
 * imports or exports that package itself, or whether a bundle it lists in its requires exports it;
 * those bundles are looked up by key through getBundle. Misses are grouped per bundle as
 * ValidationError entries, printed through log, and wrapped in an ImportValidationResult that
 * reports FAILED if any bundle has one and renders the misses as HTML.
 */
package com.ixroza.ant.osgi;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ImportValidator implements Validation {
	/**
	 * Holds the per-bundle errors from one validate call; validate always passes a non-null set,
	 * so writeTo can iterate it directly.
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
			// A null or empty error set both count as a pass.
			return errors != null && !errors.isEmpty() ? Status.FAILED : Status.PASS;
		}

		@Override
		public void writeTo(Writer writer) throws IOException {
			// Writes one heading linking to the bundle's page, followed by a list of the consumed
			// services whose package could not be found.
			for (ValidationError error : this.errors) {
				writer.write("<h3><a href='" + error.bundle.getBundlePageName() + "'>" + error.bundle.getSymbolicName() + "</a> is missing imports for the following services:</h3>");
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
	 * Collects the consumed services of one bundle whose package is not reachable; it has no
	 * equals, so sets compare it by identity.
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

	public ImportValidator() {
	}

	@Override
	public String getName() {
		return "Import Validation";
	}

	protected void log(String message) {
		System.out.println(message);
	}

	@Override
	public ValidationResult validate(Collection<BundleInfoTask.BundleInfo> bundles, Collection<BundleInfoTask.ServiceInfo> services) throws Exception {
		Set<ValidationError> errors = new HashSet<ImportValidator.ValidationError>();

		for (BundleInfoTask.BundleInfo bundle : bundles) {
			// Created for every bundle but added to the result set only on the first miss; later
			// adds of the same object leave the set unchanged, so each failing bundle appears
			// once.
			ValidationError error = new ValidationError(bundle);

			for (AttributeString consumed : bundle.consumes) {
				String pkg = consumed.getString();
				// Keeps everything before the last dot, e.g. "a.b.api.FooService" gives package
				// "a.b.api"; a name with no dot is skipped and never reported.
				int index = pkg.lastIndexOf('.');
				if (index != -1) {
					pkg = pkg.substring(0, index);
					AttributeString attr = new AttributeString(pkg);
					if (!declaresDependency(bundle, bundles, attr)) {
						log("Package [" + pkg + "] not found for [" + consumed + "]");
						error.addError(consumed);
						errors.add(error);
					}
				}
			}
		}
		return new ImportValidationResult(this, errors);
	}

	/**
	 * Returns true as soon as one source of the package is found, checking the bundle's own
	 * imports and exports before any required bundle.
	 */
	protected boolean declaresDependency(BundleInfoTask.BundleInfo bundle, Collection<BundleInfoTask.BundleInfo> bundles, AttributeString pkg) throws IOException {
		if (bundle.imports.contains(pkg) || bundle.exports.contains(pkg)) {
			return true;
		}

		// Each required entry is resolved by bundle key; a key with no matching bundle is ignored
		// rather than treated as an error.
		for (AttributeString required : bundle.requires) {
			BundleInfoTask.BundleInfo info = getBundle(bundles, required.getString());

			if (info != null && info.exports.contains(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan that returns the first bundle whose key equals bundleKey, or null when none
	 * does.
	 */
	protected BundleInfoTask.BundleInfo getBundle(Collection<BundleInfoTask.BundleInfo> bundles, String bundleKey) throws IOException {
		for (BundleInfoTask.BundleInfo bundle : bundles) {
			if (bundle.getBundleKey().equals(bundleKey)) {
				return bundle;
			}
		}
		return null;
	}

	@Override
	public String getDescription() {
		return "Validates that bundles import packages for the services they consume";
	}
}
