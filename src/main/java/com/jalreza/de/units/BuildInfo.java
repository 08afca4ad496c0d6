package com.jalreza.de.units;

/**
 * Constants of this build: the full version for Google Play.
 */
public final class BuildInfo {

	/**
	 * Version and exact size in bytes of the main expansion file
	 * main.<mainFileVersion>.com.jalreza.de.full.obb; SampleDownloaderActivity accepts the file
	 * only at this size.
	 */
	public static final int mainFileVersion = 1;
	public static final long mainFileSize = 24224L;

	/**
	 * The build this is: 4 is the full (non-demo) build; any other market puts MainActivity into
	 * demo mode.
	 */
	public static final int market = 4;

	/** The store of the rating links and the support address: 0 is Google Play. */
	public static final int storeType = 0;
	public static final int storeId = 0;

	/** Salt of the licence response obfuscator (LicenceChecker). */
	public static final byte[] SALT = new byte[] {
			-46, 65, 30, -128, -103, -57, 74, -64, 51, 88,
			-95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };
}
