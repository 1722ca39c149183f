// Stand-in for Telescope's TelescopeLayout (bug-report screenshots): only cleanUp, which deletes the screenshots Telescope keeps.
package com.mattprecious.telescope;

import android.content.Context;

import java.io.File;

public final class TelescopeLayout {
    private TelescopeLayout() {
    }

    public static void cleanUp(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            delete(new File(dir, "telescope"));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
