// Replacement for the APK expansion zip library's APKExpansionSupport (not served by a registry):
// finds the expansion files that the store puts in the app's obb folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb from the obb
     * folder, the patch's entries over the main's; null when neither file is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        File obbDir = ctx.getObbDir();
        String packageName = ctx.getPackageName();
        ZipResourceFile zipFile = null;
        // Unlike the library, which skips a version of zero, this stub still looks for a file
        // named with it.
        for (String name : new String[] { "main." + mainVersion, "patch." + patchVersion }) {
            File file = new File(obbDir, name + "." + packageName + ".obb");
            if (file.isFile()) {
                if (zipFile == null) {
                    zipFile = new ZipResourceFile();
                }
                zipFile.addPatchFile(file);
            }
        }
        return zipFile;
    }
}
