// Stands in for the APK Expansion Zip Library's APEZProvider: a content provider that serves the
// entries of the main expansion file as content://<authority>/<entry>. The file is
// main.<version>.<package>.obb in <external storage>/Android/obb/<package>/, where version is the
// provider's meta-data "mainVersion", else the app's versionCode. An entry is unpacked once
// into the cache folder and served from there.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves entries of the main expansion file as read-only files and lists them through query,
 * opening the zip lazily and caching unpacked entries.
 */
public abstract class APEZProvider extends ContentProvider {
    private ZipResourceFile zipFile;

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the expansion file on first use, so that one downloaded after start is found. */
    private synchronized ZipResourceFile zip() {
        if (zipFile == null) {
            Context ctx = getContext();
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            try {
                int version = pm.getPackageInfo(pkg, 0).versionCode;
                ProviderInfo pi = pm.resolveContentProvider(getAuthority(),
                        PackageManager.GET_META_DATA);
                if (pi != null && pi.metaData != null) {
                    version = pi.metaData.getInt("mainVersion", version);
                }
                // Only the main file is opened; the library also opens a patch file, versioned by
                // the meta-data "patchVersion".
                zipFile = new ZipResourceFile(Environment.getExternalStorageDirectory()
                        + "/Android/obb/" + pkg + "/main." + version + "." + pkg + ".obb");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return zipFile;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        ZipResourceFile zip = zip();
        if (zip == null || zip.zip.getEntry(path) == null) {
            throw new FileNotFoundException(uri.toString());
        }
        long size = zip.zip.getEntry(path).getSize();
        File file = new File(getContext().getCacheDir(), new File(zip.zip.getName()).getName()
                + "/" + path);
        // A cached copy is reused only while its length equals the entry's size; the library
        // instead returns a descriptor into the zip itself, which works only for entries stored
        // uncompressed.
        if (!file.isFile() || file.length() != size) {
            try {
                file.getParentFile().mkdirs();
                File part = File.createTempFile("part", null, file.getParentFile());
                InputStream in = zip.getInputStream(path);
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                if (!part.renameTo(file)) {
                    throw new IOException("cannot rename " + part);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(uri + ": " + e);
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Lists every entry of the expansion file. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "ZPFN", "ZFIL", "ZCRC",
                "ZCOL", "ZUNL" });
        ZipResourceFile zip = zip();
        if (zip != null) {
            int id = 0;
            for (ZipResourceFile.ZipEntryRO entry : zip.getAllEntries()) {
                cursor.addRow(new Object[] { id++, entry.mFileName, entry.getZipFileName(),
                        entry.mCRC32, entry.mCompressedLength, entry.mUncompressedLength });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/asset";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
