/*
 * Reads a disc image in the XDVDFS layout, builds a validated list of its files, copies them into
 * a staging directory and then moves that directory into place. inspect finds the partition, walks
 * every directory table through walkDirectory, and hashes default.xex into an immutable
 * ExtractionPlan without writing anything. extract needs that plan and the same FileChannel, and
 * copies each entry's bytes to a path under the target directory. finalizeInstall expects the
 * staging directory that extract filled, writes the ready marker into it and swaps it in as the
 * final folder.
 */
package com.galrador.recomp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Minimal XDVDFS reader/extractor. XDVDFS is little-endian, uses 2048-byte sectors,
 * and stores each directory as a binary tree of entries, which is walked here with
 * an explicit stack and revisit protection against tree cycles.
 *
 * The partition offsets in {@link #PARTITION_OFFSETS} are probed in order. Every
 * lookup is bounds-checked against the real file size first, and every entry's
 * stored size/sector is validated against the image before it is read.
 */
public final class XdvdfsExtractor {
    /**
     * Called once after each copied chunk and once after each finished file; filesWritten counts
     * completed files, so during a file's chunks it is one less than after that file.
     */
    public interface ProgressListener {
        void onProgress(long bytesWritten, long totalBytes, int filesWritten, int totalFiles, String currentPath);
    }

    public static final class CancelledException extends IOException {
        public CancelledException() {
            super("Extraction cancelled");
        }
    }

    public static final class InvalidIsoException extends IOException {
        public InvalidIsoException(String message) {
            super(message);
        }
    }

    /**
     * sector is relative to the partition start, not the image start; relativePath joins names
     * with forward slashes, and every component has passed validateName.
     */
    public static final class Entry {
        public final String relativePath;
        public final long sector;
        public final long size;

        Entry(String relativePath, long sector, long size) {
            this.relativePath = relativePath;
            this.sector = sector;
            this.size = size;
        }
    }

    public static final class ExtractionPlan {
        public final long partitionOffset;
        public final List<Entry> files;
        public final long totalBytes;
        /**
         * Uppercase hex digest of default.xex as found on the disc, present whether or not an
         * expected hash was checked.
         */
        public final String xexSha256;

        ExtractionPlan(long partitionOffset, List<Entry> files, long totalBytes, String xexSha256) {
            this.partitionOffset = partitionOffset;
            this.files = files;
            this.totalBytes = totalBytes;
            this.xexSha256 = xexSha256;
        }
    }

    public static final String EXPECTED_XEX_SHA256 =
            "0C30B8D4B842D5CC4ADCE35826129B9E1EFE1055A7DDCF28194511B45898AF16";
    public static final String EXPECTED_TITLE_ID = "0x5454087C";
    public static final String READY_MARKER = ".ready";

    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    private static final int SECTOR_SIZE = 2048;
    /**
     * The volume descriptor sits 32 sectors into the partition, that is 65,536 bytes after its
     * start.
     */
    private static final long HEADER_SECTOR = 32;
    /**
     * 0x7EC is 2028, so the 20-byte magic repeated here ends exactly at byte 2048, the end of the
     * descriptor sector.
     */
    private static final int MAGIC_FOOTER_OFFSET = 0x7EC;
    private static final int ATTR_DIRECTORY = 0x10;
    private static final long[] PARTITION_OFFSETS = {
            0x00000000L,
            0x0FD90000L,
            0x02080000L,
            0x18300000L,
    };
    /**
     * Caps any single directory table read so a corrupt size can't force a huge allocation; it
     * also keeps the int cast in walkDirectory in range.
     */
    private static final long MAX_DIRECTORY_TABLE_BYTES = 64L * 1024L * 1024L;
    private static final int COPY_BUFFER_SIZE = 2 * 1024 * 1024;

    private XdvdfsExtractor() {
    }

    /**
     * Treats the game as installed only when a non-empty default.xex and a WillowGame directory
     * both exist; the ready marker is not consulted.
     */
    public static boolean isGameInstalled(File gameDir) {
        if (gameDir == null || !gameDir.isDirectory()) {
            return false;
        }
        File xex = new File(gameDir, "default.xex");
        File willow = new File(gameDir, "WillowGame");
        return xex.isFile() && xex.length() > 0L && willow.isDirectory();
    }

    public static void checkFreeSpace(long usableBytes, long totalBytes, long reserveBytes) throws IOException {
        // Example: totalBytes of 8 GiB plus reserveBytes of 1 GiB needs 9 GiB, so 8 GiB usable
        // throws with "Need 9.00 GB, available 8.00 GB".
        long required = totalBytes + reserveBytes;
        if (usableBytes < required) {
            throw new IOException(String.format(Locale.US,
                    "Not enough free storage. Need %.2f GB, available %.2f GB.",
                    required / (1024.0 * 1024.0 * 1024.0),
                    usableBytes / (1024.0 * 1024.0 * 1024.0)));
        }
    }

    public static void finalizeInstall(File filesDir, File staging, File finalDir, String xexSha256) throws IOException {
        // The marker holds the default.xex hash and is written while still in staging, so it only
        // appears in finalDir through the final rename.
        File ready = new File(staging, READY_MARKER);
        try (FileOutputStream out = new FileOutputStream(ready)) {
            out.write((xexSha256 + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (finalDir.exists()) {
            deleteRecursive(finalDir);
            if (finalDir.exists()) {
                // If recursive deletion left something behind, the old folder is moved aside under
                // a timestamped name so that finalDir's path is free; the results of this rename
                // and delete are not checked.
                File orphan = new File(filesDir, "game.old." + System.currentTimeMillis());
                finalDir.renameTo(orphan);
                deleteRecursive(orphan);
            }
        }
        if (!staging.renameTo(finalDir)) {
            throw new IOException("Could not finalize extracted game folder.");
        }
    }

    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Children go first because File.delete only removes empty directories; failed deletions
        // are not reported.
        file.delete();
    }

    /**
     * Reads the ISO header, walks the whole directory tree, validates every entry
     * against the real file size, verifies default.xex, and returns an extraction
     * plan. Does not write anything to disk.
     */
    public static ExtractionPlan inspect(FileChannel channel, String expectedXexSha256) throws IOException {
        long fileSize = channel.size();
        ByteBuffer header = ByteBuffer.allocate(SECTOR_SIZE).order(ByteOrder.LITTLE_ENDIAN);

        long partitionOffset = -1;
        long rootDirSector = 0;
        long rootDirSize = 0;
        // Candidate offsets are tried in array order, and the first with the magic both at the
        // start and at 0x7EC of its descriptor sector wins; a candidate whose descriptor would run
        // past the end of the file is skipped without reading.
        for (long candidate : PARTITION_OFFSETS) {
            long magicBase = candidate + HEADER_SECTOR * SECTOR_SIZE;
            if (magicBase + SECTOR_SIZE > fileSize) {
                continue;
            }
            header.clear();
            readFully(channel, header, magicBase);
            header.flip();
            if (!matchesMagic(header, 0) || !matchesMagic(header, MAGIC_FOOTER_OFFSET)) {
                continue;
            }
            partitionOffset = candidate;
            // Descriptor bytes 20-23 hold the root directory table's sector and bytes 24-27 its
            // length in bytes, both unsigned little-endian.
            rootDirSector = Integer.toUnsignedLong(header.getInt(20));
            rootDirSize = Integer.toUnsignedLong(header.getInt(24));
            break;
        }
        if (partitionOffset < 0) {
            throw new InvalidIsoException("Not a recognized Xbox 360 ISO (XDVDFS header not found).");
        }
        if (rootDirSize == 0 || rootDirSize > MAX_DIRECTORY_TABLE_BYTES) {
            throw new InvalidIsoException("Invalid XDVDFS root directory size: " + rootDirSize);
        }

        List<Entry> files = new ArrayList<>();
        walkDirectory(channel, partitionOffset, fileSize, "", rootDirSector, rootDirSize, files,
                new HashSet<>());

        long totalBytes = 0;
        Entry defaultXex = null;
        for (Entry file : files) {
            totalBytes += file.size;
            // Only a root-level entry can match, because nested paths contain a slash; the
            // comparison ignores case.
            if (file.relativePath.equalsIgnoreCase("default.xex")) {
                defaultXex = file;
            }
        }
        if (defaultXex == null) {
            throw new InvalidIsoException("ISO does not contain default.xex at the disc root.");
        }

        String xexSha256 = sha256OfEntry(channel, partitionOffset, defaultXex);
        // A null expected hash skips the version check, but the digest is still computed and
        // returned in the plan; a non-null one must be at least 12 characters for the message
        // below.
        if (expectedXexSha256 != null && !expectedXexSha256.equalsIgnoreCase(xexSha256)) {
            throw new InvalidIsoException("Unsupported Galrador 2 disc/version.\n"
                    + "Expected default.xex SHA-256: " + expectedXexSha256.substring(0, 12) + "...\n"
                    + "Found: " + xexSha256.substring(0, 12) + "...");
        }

        return new ExtractionPlan(partitionOffset, files, totalBytes, xexSha256);
    }

    /**
     * Extracts every file from the plan into {@code targetDir}.
     */
    public static void extract(FileChannel channel, ExtractionPlan plan, File targetDir,
                               AtomicBoolean cancelled, ProgressListener progress) throws IOException {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Could not create destination directory: " + targetDir);
        }
        ByteBuffer buffer = ByteBuffer.allocate(COPY_BUFFER_SIZE);
        byte[] bytes = buffer.array();
        long bytesWritten = 0;
        int filesWritten = 0;
        int totalFiles = plan.files.size();
        for (Entry file : plan.files) {
            if (cancelled != null && cancelled.get()) {
                throw new CancelledException();
            }
            File destFile = new File(targetDir, file.relativePath);
            File parent = destFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Could not create directory: " + parent);
            }
            // Example: with partition offset 0 and sector 100, reading starts at byte 204,800.
            long sourceOffset = plan.partitionOffset + file.sector * SECTOR_SIZE;
            long remaining = file.size;
            // A cancel between chunks throws out of this block, leaving the partly written file
            // and any earlier files in targetDir.
            try (FileOutputStream out = new FileOutputStream(destFile)) {
                while (remaining > 0) {
                    if (cancelled != null && cancelled.get()) {
                        throw new CancelledException();
                    }
                    // Copies go in chunks of at most 2 MiB, so a 5 MiB file takes reads of 2, 2
                    // and 1 MiB; a zero-length file is created empty with no chunk callback.
                    int toRead = (int) Math.min(remaining, COPY_BUFFER_SIZE);
                    buffer.clear();
                    buffer.limit(toRead);
                    readFully(channel, buffer, sourceOffset);
                    out.write(bytes, 0, toRead);
                    sourceOffset += toRead;
                    remaining -= toRead;
                    bytesWritten += toRead;
                    if (progress != null) {
                        progress.onProgress(bytesWritten, plan.totalBytes, filesWritten, totalFiles, file.relativePath);
                    }
                }
            }
            filesWritten++;
            if (progress != null) {
                progress.onProgress(bytesWritten, plan.totalBytes, filesWritten, totalFiles, file.relativePath);
            }
        }
    }

    private static void walkDirectory(FileChannel channel, long partitionOffset, long fileSize,
                                      String relativeDir, long sector, long sizeBytes, List<Entry> files,
                                      Set<Long> openTables) throws IOException {
        // An empty directory table is valid and adds no entries.
        if (sizeBytes == 0) {
            return;
        }
        if (sizeBytes > MAX_DIRECTORY_TABLE_BYTES) {
            throw new InvalidIsoException("Directory table too large: " + sizeBytes);
        }
        long tableOffset = partitionOffset + sector * SECTOR_SIZE;
        if (tableOffset < 0 || tableOffset + sizeBytes > fileSize) {
            throw new InvalidIsoException("Directory extends past end of ISO: " + relativeDir);
        }
        // openTables holds the sectors of this directory's ancestors, so a subdirectory that
        // points back at one of them is a loop.
        if (!openTables.add(sector)) {
            throw new InvalidIsoException("Directory loop in ISO: " + relativeDir);
        }

        ByteBuffer table = ByteBuffer.allocate((int) sizeBytes).order(ByteOrder.LITTLE_ENDIAN);
        readFully(channel, table, tableOffset);
        table.flip();

        // The tree is walked with an explicit stack of byte offsets into this table; visited stops
        // a child link that points back at an entry already seen from looping forever.
        Deque<Integer> pending = new ArrayDeque<>();
        Set<Integer> visited = new HashSet<>();
        pending.push(0);
        while (!pending.isEmpty()) {
            int offset = pending.pop();
            // Each entry needs at least 14 header bytes: left and right child links, sector, size,
            // attribute byte and name length.
            if (offset < 0 || (long) offset + 14 > sizeBytes || !visited.add(offset)) {
                continue;
            }

            int left = Short.toUnsignedInt(table.getShort(offset));
            int right = Short.toUnsignedInt(table.getShort(offset + 2));
            long entrySector = Integer.toUnsignedLong(table.getInt(offset + 4));
            long entrySize = Integer.toUnsignedLong(table.getInt(offset + 8));
            byte attributes = table.get(offset + 12);
            int nameLen = Byte.toUnsignedInt(table.get(offset + 13));
            if ((long) offset + 14 + nameLen > sizeBytes) {
                throw new InvalidIsoException("Corrupt directory entry at offset " + offset);
            }

            // Push the right child first so the left subtree is visited before the right one.
            if (right != 0 && right != 0xFFFF) {
                // Child links count 4-byte units, so a link of 3 means byte offset 12; 0 and
                // 0xFFFF mean no child.
                pending.push(right * 4);
            }
            if (left != 0 && left != 0xFFFF) {
                pending.push(left * 4);
            }

            // Entries with an empty name are skipped, but their children are already queued, so
            // the rest of the tree is still read.
            if (nameLen == 0) {
                continue;
            }
            byte[] nameBytes = new byte[nameLen];
            table.position(offset + 14);
            table.get(nameBytes);
            // ISO-8859-1 maps each byte to one char, so any name decodes and nameLen bytes give
            // nameLen characters.
            String name = new String(nameBytes, StandardCharsets.ISO_8859_1);
            validateName(name);

            String childPath = relativeDir.isEmpty() ? name : relativeDir + "/" + name;
            if ((attributes & ATTR_DIRECTORY) != 0) {
                // Subdirectories are read by a recursive call on their own table, which adds their
                // files to the same list.
                walkDirectory(channel, partitionOffset, fileSize, childPath, entrySector, entrySize, files,
                        openTables);
                continue;
            }
            // File bounds are checked here, at planning time, so extract reads sectors and sizes
            // without checking them again.
            if (partitionOffset + entrySector * SECTOR_SIZE + entrySize > fileSize) {
                throw new InvalidIsoException("File extends past end of ISO: " + childPath);
            }
            files.add(new Entry(childPath, entrySector, entrySize));
        }
        openTables.remove(sector);
    }

    private static void validateName(String name) throws InvalidIsoException {
        // Rejects names that would climb out of or nest inside the target directory once joined
        // into a path, and NUL characters, which a file path cannot hold.
        if (name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0) {
            throw new InvalidIsoException("Unsafe entry name in ISO: " + name);
        }
    }

    private static String sha256OfEntry(FileChannel channel, long partitionOffset, Entry entry) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        long offset = partitionOffset + entry.sector * SECTOR_SIZE;
        long remaining = entry.size;
        while (remaining > 0) {
            int toRead = (int) Math.min(remaining, buffer.capacity());
            buffer.clear();
            buffer.limit(toRead);
            readFully(channel, buffer, offset);
            digest.update(buffer.array(), 0, toRead);
            offset += toRead;
            remaining -= toRead;
        }
        // Hex digits are uppercase, matching the case of EXPECTED_XEX_SHA256.
        byte[] raw = digest.digest();
        StringBuilder hex = new StringBuilder(raw.length * 2);
        for (byte b : raw) {
            hex.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static boolean matchesMagic(ByteBuffer buffer, int offset) {
        for (int i = 0; i < MAGIC.length; i++) {
            if (buffer.get(offset + i) != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            // Reads at an absolute position, so the channel's own position is neither used nor
            // changed; a short read just loops, and -1 before the buffer is full is treated as a
            // truncated image.
            int n = channel.read(buffer, position);
            if (n < 0) {
                throw new InvalidIsoException("Unexpected end of ISO at byte offset " + position);
            }
            position += n;
        }
    }
}
