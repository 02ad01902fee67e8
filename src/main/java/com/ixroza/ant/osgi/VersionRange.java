package com.ixroza.ant.osgi;

import org.osgi.framework.Version;

/**
 * An OSGi version range such as [1.0,2.0); a bare version means that version or later.
 */
public class VersionRange {
	private org.osgi.framework.VersionRange range;

	public VersionRange(String range) {
		this.range = new org.osgi.framework.VersionRange(range.trim());
	}

	public static VersionRange parseVersion(String range) {
		return new VersionRange(range == null ? "0.0.0" : range);
	}

	public boolean includes(Version version) {
		return this.range.includes(version);
	}

	public String toString() {
		return this.range.toString();
	}
}
