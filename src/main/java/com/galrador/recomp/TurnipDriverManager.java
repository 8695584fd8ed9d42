/*
 * Keeps one ELF AArch64 Vulkan driver library at a fixed path under the files directory, and can
 * install, check or remove it. Every path comes from driverFile or the same two constants, so all
 * methods agree on that location. installFromZip streams candidate entries into a temporary file
 * beside the target, keeps the first that passes the isUsableVulkanDriver header check, and
 * renames it into place.
 */
package com.galrador.recomp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class TurnipDriverManager {
    public static final String TURNIP_REL_DIR = "drivers/turnip";
    public static final String TURNIP_LIB = "libvulkan_freedreno.so";

    private TurnipDriverManager() {
    }

    public static File driverFile(File filesDir) {
        return new File(new File(filesDir, TURNIP_REL_DIR), TURNIP_LIB);
    }

    /**
     * Existence alone is not enough: a truncated or non-AArch64 file at the path reports false.
     */
    public static boolean isInstalled(File filesDir) {
        File f = driverFile(filesDir);
        return f.isFile() && isUsableVulkanDriver(f);
    }

    /**
     * Returns true when the file is already absent, so repeated calls succeed; returns false only
     * when deletion fails.
     */
    public static boolean remove(File filesDir) {
        File f = driverFile(filesDir);
        return !f.exists() || f.delete();
    }

    /**
     * Installs a Turnip/Mesa driver from a zip. Accepts the common
     * {@code libvulkan_freedreno.so} name or any other ELF AArch64 {@code .so}
     * found in the archive. The installed file is always renamed to
     * {@link #TURNIP_LIB}.
     *
     * @return name of the .so entry used
     */
    public static String installFromZip(InputStream zipIn, File filesDir) throws IOException {
        File destDir = new File(filesDir, TURNIP_REL_DIR);
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("Could not create driver directory: " + destDir);
        }
        File destFile = new File(destDir, TURNIP_LIB);
        File tmp = new File(destDir, TURNIP_LIB + ".tmp");

        String installedName = null;
        try (ZipInputStream zis = new ZipInputStream(zipIn)) {
            ZipEntry entry;
            byte[] buf = new byte[128 * 1024];
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                int slash = name.lastIndexOf('/');
                // Only the base name counts, so an entry such as lib/arm64/libvulkan_freedreno.so
                // matches the exact driver name just as a root-level entry would.
                String base = slash >= 0 ? name.substring(slash + 1) : name;
                boolean isDriverSo = base.equals(TURNIP_LIB);
                boolean isAnySo = base.toLowerCase(Locale.US).endsWith(".so");
                // An entry with the exact driver name is always tried, even after another .so was
                // accepted, and it overwrites that one; any other .so is tried only while nothing
                // has been accepted yet.
                if (isDriverSo || (isAnySo && installedName == null)) {
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        int len;
                        while ((len = zis.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    if (isUsableVulkanDriver(tmp)) {
                        installedName = base;
                        if (isDriverSo) {
                            // An accepted exact-name driver ends the scan; an accepted fallback
                            // .so keeps the scan going in case the exact name appears later.
                            break;
                        }
                    } else {
                        tmp.delete();
                    }
                }
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }

        // The isFile check covers a fallback that was accepted, then overwritten by a later
        // exact-name entry that failed validation and had its temp file deleted.
        if (installedName == null || !tmp.isFile()) {
            tmp.delete();
            throw new IOException("No valid ARM64 Vulkan driver (.so) found in the selected .zip.");
        }

        if (destFile.exists() && !destFile.delete()) {
            tmp.delete();
            throw new IOException("Could not replace existing Turnip driver.");
        }
        if (!tmp.renameTo(destFile)) {
            tmp.delete();
            throw new IOException("Could not finalize Turnip driver installation.");
        }
        return installedName;
    }

    /** Basic check that this is a valid AArch64 ELF (Vulkan driver), not garbage. */
    public static boolean isUsableVulkanDriver(File file) {
        if (file == null || !file.isFile()) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (raf.length() < 64) return false;
            byte[] hdr = new byte[64];
            raf.readFully(hdr);
            if (hdr[0] != 0x7f || hdr[1] != 'E' || hdr[2] != 'L' || hdr[3] != 'F') return false;
            if (hdr[4] != 2 /* 64-bit */ || hdr[5] != 1 /* little-endian */) return false;
            // e_machine is a little-endian 16-bit field at bytes 18 and 19; AArch64 is stored as
            // B7 00, which gives 0xB7 = 183.
            int machine = ((hdr[18] & 0xFF) | ((hdr[19] & 0xFF) << 8));
            return machine == 183; // EM_AARCH64
        } catch (Exception e) {
            return false;
        }
    }
}
