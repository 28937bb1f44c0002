/*
 * Indexes the entries of each added zip by name, with later files replacing earlier entries; it
 * offers only the entry list and descriptors, while the library's class also opens entries as
 * streams by name.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Small working replacement for the APK expansion zip library's zip file: the entries of one or
 * more zip files, each readable through a descriptor over its bytes when it is stored
 * uncompressed.
 */
public class ZipResourceFile {
    public static final class ZipEntryRO {
        public final String mFileName;
        private final File mZipFile;
        private final long mOffset;
        private final long mLength;
        private final boolean mStored;

        ZipEntryRO(File zipFile, ZipArchiveEntry entry) {
            mFileName = entry.getName();
            mZipFile = zipFile;
            mOffset = entry.getDataOffset();
            mLength = entry.getSize();
            mStored = entry.getMethod() == ZipEntry.STORED;
        }

        /** A descriptor over the entry's bytes in the zip file; null for a compressed entry. */
        public AssetFileDescriptor getAssetFileDescriptor() {
            if (!mStored) {
                return null;
            }
            try {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(mZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(fd, mOffset, mLength);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }

    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<>();

    /** Adds the entries of a zip file, if it exists. */
    void addPatchFile(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        try (ZipFile zipFile = ZipFile.builder().setFile(file).get()) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                mEntries.put(entry.getName(), new ZipEntryRO(file, entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[0]);
    }
}
