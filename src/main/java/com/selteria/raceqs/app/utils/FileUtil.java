/*
 * File helpers used on a folder of files: list them by ending, zip each file on its own, strip
 * .tmp from names, and delete a whole folder through Commons IO.
 */
package com.selteria.raceqs.app.utils;

import com.selteria.raceqs.app.__.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    static final String TAG = "FileUtil";

    /**
     * Files in dir whose names end with ending, case-insensitive. Null when the folder is missing.
     */
    public static File[] listFiles(String dir, final String ending) {
        File folder = new File(dir);
        if (!folder.isDirectory())
            return null;
        return folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only the name is lowercased, so ending must be given in lower case: ".log"
                // matches TRACK.LOG, but ".LOG" matches nothing.
                return file.isFile() && file.getName().toLowerCase().endsWith(ending);
            }
        });
    }

    /**
     * Each X.ext becomes X.zip holding it, then the original is deleted. A file that fails to zip
     * is kept and its partial zip removed.
     */
    public static void zipFiles(File[] files) {
        if (files == null)
            return;
        for (File file : files) {
            String path = file.getPath();
            // track.log becomes track.zip beside it, holding one entry named track.log.
            File zip = new File(path.substring(0, path.lastIndexOf('.')) + ".zip");
            try {
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    FileUtils.copyFile(file, out);
                    out.closeEntry();
                } finally {
                    // Closing in finally releases the file even when copying fails, so the catch
                    // can remove the zip.
                    out.close();
                }
                // The original is deleted only after the zip has been written and closed.
                if (!file.delete())
                    Log.e(TAG, "failed to delete " + path);
            } catch (IOException e) {
                Log.e(TAG, "failed to zip " + path, e);
                zip.delete();
            }
        }
    }

    /**
     * Drops the trailing .tmp from each name.
     */
    public static void renameTmp(File[] files) {
        if (files == null)
            return;
        for (File file : files) {
            String path = file.getPath();
            // Cuts four characters from every name without checking them, so callers pass files
            // already filtered, for example by listFiles(dir, ".tmp"); a.log.tmp becomes a.log.
            if (!file.renameTo(new File(path.substring(0, path.length() - ".tmp".length()))))
                Log.e(TAG, "failed to rename " + path);
        }
    }

    public static void deleteDirectory(File dir) throws IOException {
        FileUtils.deleteDirectory(dir);
    }
}
