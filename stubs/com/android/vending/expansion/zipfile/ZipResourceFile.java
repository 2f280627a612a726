// Replacement for the APK expansion zip library's ZipResourceFile (not served by a registry):
// reads entries of the expansion zips through commons-compress.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;

public class ZipResourceFile {
    private final HashMap<String, ZipFile> zipOfEntry = new HashMap<String, ZipFile>();
    private final HashMap<String, File> fileOfEntry = new HashMap<String, File>();

    /** Adds the entries of a zip file; an entry already present is replaced by this file's. */
    void addPatchFile(File file) throws IOException {
        ZipFile zip = ZipFile.builder().setFile(file).get();
        for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
            zipOfEntry.put(entry.getName(), zip);
            fileOfEntry.put(entry.getName(), file);
        }
    }

    /** The entry's content, or null when the zips hold no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipFile zip = zipOfEntry.get(assetPath);
        return zip == null ? null : zip.getInputStream(zip.getEntry(assetPath));
    }

    /**
     * A descriptor over the zip file at the entry's data, for a player to read in place; null when
     * the entry is absent or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        ZipFile zip = zipOfEntry.get(assetPath);
        if (zip == null) {
            return null;
        }
        ZipArchiveEntry entry = zip.getEntry(assetPath);
        if (entry.getMethod() != ZipArchiveEntry.STORED) {
            return null;
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(fileOfEntry.get(assetPath),
                ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getSize());
    }
}
