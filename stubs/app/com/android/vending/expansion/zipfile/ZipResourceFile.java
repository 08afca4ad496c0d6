// Stands in for the APK Expansion Zip Library's ZipResourceFile, with its entries
// ZipEntryRO: reads the expansion zip through java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    /** One entry of the zip. */
    public static final class ZipEntryRO {
        final String mZipFileName;
        /** The entry's path in the zip */
        public final String mFileName;
        /** -1 when not known */
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    final ZipFile zip;
    private final ZipEntryRO[] entries;

    public ZipResourceFile(String zipFileName) throws IOException {
        zip = new ZipFile(zipFileName);
        ArrayList<ZipEntryRO> list = new ArrayList<ZipEntryRO>();
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
            ZipEntry entry = en.nextElement();
            if (!entry.isDirectory()) {
                list.add(new ZipEntryRO(zipFileName, entry));
            }
        }
        entries = list.toArray(new ZipEntryRO[list.size()]);
    }

    public ZipEntryRO[] getAllEntries() {
        return entries;
    }

    /** The entry's uncompressed bytes, or null if the zip has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zip.getEntry(assetPath);
        return entry == null ? null : zip.getInputStream(entry);
    }
}
