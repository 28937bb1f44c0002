/*
 * Builds each path as kind.version.package.obb in the context's OBB folder and merges the files
 * found into one zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Small working replacement for the APK expansion zip library: finds the app's expansion files in
 * its OBB folder.
 */
public class APKExpansionSupport {
    /**
     * The zip over main.MAIN.PACKAGE.obb and, when patchVersion is above 0,
     * patch.PATCH.PACKAGE.obb, as far as they exist; a patch entry hides a main one of the same
     * name.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        ZipResourceFile zipFile = new ZipResourceFile();
        zipFile.addPatchFile(new File(context.getObbDir(), "main." + mainVersion + "." + context.getPackageName() + ".obb"));
        if (patchVersion > 0) {
            zipFile.addPatchFile(new File(context.getObbDir(), "patch." + patchVersion + "." + context.getPackageName() + ".obb"));
        }
        return zipFile;
    }
}
