/*
 * Subclass of TextFormatter that only passes on its context; initLicence does nothing.
 */
package com.jalreza.de.units;

import android.content.Context;

public class DefaultLicenceChecker extends TextFormatter {

	public DefaultLicenceChecker(Context context) {
		super(context);
	}
	
	public static void initLicence(Context context) {
	}
}
