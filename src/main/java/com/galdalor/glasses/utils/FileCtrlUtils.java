package com.galdalor.glasses.utils;

import java.io.File;

/**
 * File renaming and deleting for downloaded upgrade packages.
 */
public class FileCtrlUtils {

    /**
     * Renames the file within its folder and returns the file under its new name.
     */
    public static File renameFile(File file, String newName) {
        File newFile = new File(file.getParentFile(), newName);
        file.renameTo(newFile);
        return newFile;
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // False both for a missing file and for one that couldn't be deleted. A folder is deleted
        // only when empty.
        return file.exists() && file.delete();
    }
}
