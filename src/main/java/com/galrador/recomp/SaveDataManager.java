/*
 * Exports the game's save data, every file the game wrote under its home, to a zip and imports
 * it back. The app's own files in that home (driver.env, galrador.toml with its .tmp and .bak,
 * and the pgo folder) are neither exported nor imported. Entry names are paths relative to the
 * home with '/', and an entry that would leave the home is refused.
 */
package com.galrador.recomp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class SaveDataManager {

    private SaveDataManager() {
    }

    public static String defaultBackupFilename() {
        return "Galrador-saves-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".zip";
    }

    /**
     * Writes the saves to out, which stays open for the caller to close, and returns how many.
     */
    public static int exportToZip(File homeDir, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        int count = addFiles(zip, homeDir, "");
        zip.finish();
        return count;
    }

    private static int addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return 0;
        int count = 0;
        for (File child : children) {
            String name = prefix + child.getName();
            if (isAppFile(name)) continue;
            if (child.isDirectory()) {
                count += addFiles(zip, child, name + "/");
            } else if (child.isFile()) {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(child.toPath(), zip);
                zip.closeEntry();
                count++;
            }
        }
        return count;
    }

    /**
     * Writes each save in the zip under homeDir and returns how many; a zip without one throws.
     */
    public static int importFromZip(InputStream in, File homeDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        int count = 0;
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String name = entry.getName();
            if (name.startsWith("/") || name.startsWith("\\")
                    || Arrays.asList(name.split("[/\\\\]")).contains("..")) {
                throw new IOException("Unsafe entry name in save zip: " + name);
            }
            if (entry.isDirectory() || isAppFile(name)) continue;
            File dest = new File(homeDir, name);
            File parent = dest.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Could not create directory: " + parent);
            }
            Files.copy(zip, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            count++;
        }
        if (count == 0) throw new IOException("No save data found in the selected .zip.");
        return count;
    }

    private static boolean isAppFile(String name) {
        return name.equals("driver.env") || name.equals(ConfigStore.FILE_NAME)
                || name.equals(ConfigStore.FILE_NAME + ".tmp")
                || name.equals(ConfigStore.FILE_NAME + ".bak")
                || name.equals("pgo") || name.startsWith("pgo/");
    }
}
