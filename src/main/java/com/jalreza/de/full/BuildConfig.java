package com.jalreza.de.full;

/**
 * Build constants of the full flavor. ImagePreviewActivity and SettingsActivity pick the
 * FileProvider authority by FLAVOR ("lite" or "full").
 */
public final class BuildConfig {
	public static final String FLAVOR = "full";
}
