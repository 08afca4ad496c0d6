/*
 * Serves files out of an APK expansion zip through a content provider under one fixed authority,
 * and builds content URIs that point at a path inside it.
 */
package com.jalreza.de.provider;

import android.net.Uri;
import android.util.Log;

import com.android.vending.expansion.zipfile.APEZProvider;

import java.io.File;

public class ZipFileProvider extends APEZProvider {
    public static final String AUTHORITY = "com.jalreza.de.full.provider";

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    public static Uri buildUri(String file) {
        StringBuilder builder = new StringBuilder();
        builder.append("content://")
                .append(AUTHORITY)
                .append(File.separator)
                .append(file);
        Log.d("ZipFileProvider", "uri: " + builder.toString());
        return Uri.parse(builder.toString());
    }
}
