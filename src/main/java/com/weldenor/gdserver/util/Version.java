package com.weldenor.gdserver.util;

/**
 * A release number printed as major.minor.build, e.g. "3.1.6".
 */
public class Version {

	private final int major;
	private final int minor;
	private final int build;

	public Version(int major, int minor, int build) {
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + build;
	}
}
