package com.galvilor.privacy;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
