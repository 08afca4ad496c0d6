// Stands in for the APK Expansion Zip Library's ZipResourceFile (obfuscated as c), with its
// entries ZipEntryRO (a_2): reads the expansion zip through java.util.zip.
package com.android.vending.b.b;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class c {

    /** ZipEntryRO: one entry of the zip. */
    public static final class a_2 {
        final String zipFileName;
        /** mFileName: the entry's path in the zip */
        public final String b;
        /** mCRC32 (-1 when not known) */
        public final long g;
        /** mCompressedLength */
        public final long h;
        /** mUncompressedLength */
        public final long i;

        a_2(String zipFileName, ZipEntry entry) {
            this.zipFileName = zipFileName;
            b = entry.getName();
            g = entry.getCrc();
            h = entry.getCompressedSize();
            i = entry.getSize();
        }

        /** getZipFileName */
        public String d() {
            return zipFileName;
        }
    }

    final ZipFile zip;
    private final a_2[] entries;

    public c(String zipFileName) throws IOException {
        zip = new ZipFile(zipFileName);
        ArrayList<a_2> list = new ArrayList<a_2>();
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
            ZipEntry entry = en.nextElement();
            if (!entry.isDirectory()) {
                list.add(new a_2(zipFileName, entry));
            }
        }
        entries = list.toArray(new a_2[list.size()]);
    }

    /** getAllEntries */
    public a_2[] a() {
        return entries;
    }

    /** getInputStream: the entry's uncompressed bytes, or null if the zip has no such entry. */
    public InputStream b(String assetPath) throws IOException {
        ZipEntry entry = zip.getEntry(assetPath);
        return entry == null ? null : zip.getInputStream(entry);
    }
}
