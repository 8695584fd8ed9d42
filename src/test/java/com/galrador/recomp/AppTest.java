/*
 * Tests build on these static helpers: files are written under the app's external files folder,
 * views are found by their text, and UI work is flushed through the main looper. Every helper that
 * sets off UI work calls idle before returning, so a test can check the result on the next line.
 * Pickers are answered by handing the recorded startActivityForResult a file URI. The disc image
 * builder shares one next-free-sector counter through its recursion, so each directory table and
 * its files get increasing sectors.
 */
package com.galrador.recomp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up: the app's folders, view look-ups, dialogs, pickers, and built test files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static File home() {
        // This is the folder LauncherActivity uses as its home when external storage exists, so
        // files placed here are where the activities look.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static File write(File f, byte[] bytes) throws IOException {
        // The result of mkdirs is not checked; if the folder still does not exist, Files.write
        // throws and fails the test.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    static File write(File f, String text) throws IOException {
        return write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The first view under root whose text is the given one, or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String text) {
        // Depth-first in child order, and a view is checked before its children. contentEquals
        // compares characters, so styled text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return (T) v;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        // When no view has that text, find returns null and this throws NullPointerException,
        // which fails the test at the click.
        find(root, text).performClick();
        idle();
    }

    static void idle() {
        // Runs every task posted to the main looper, such as runOnUiThread work and dialog
        // callbacks, so their effects can be seen on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    static View content(AlertDialog d) {
        return d.getWindow().getDecorView();
    }

    /** Answers the picker that the activity started last with the file. */
    static void pick(Activity activity, File file) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the recorded start for result, and receiveResult delivers RESULT_OK with the
        // file's URI back to onActivityResult with that start's request code.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, and flushes the looper each
        // round so background work that posts to the UI can finish. The final assert fails the
        // test on a timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A touch event with one pointer per x, y pair. */
    static MotionEvent touch(int action, float... xy) {
        // Integer division drops an odd trailing coordinate: five floats make two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so a POINTER_DOWN for index 1 refers to the pointer
            // with id 1.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta and button state, device, edge flags, source and flags are
        // all zero; the x and y precision are 1.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A 64-byte ELF64 little-endian header for the machine, then the tail bytes. */
    static byte[] elf(int machine, String tail) {
        byte[] h = new byte[64];
        // Bytes 0 to 3 hold the ELF magic, byte 4 the 64-bit class and byte 5 little-endian data.
        // Bytes 18 and 19 hold the machine low byte first, so 183 is written as 0xB7 then 0x00.
        h[0] = 0x7f; h[1] = 'E'; h[2] = 'L'; h[3] = 'F'; h[4] = 2; h[5] = 1;
        h[18] = (byte) machine; h[19] = (byte) (machine >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(h);
        out.writeBytes(tail.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /** A zip of name, bytes pairs. */
    static File zip(File f, Object... entries) throws IOException {
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            // Arguments alternate name then bytes. A missing last value throws
            // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return f;
    }

    /**
     * Writes an XDVDFS image at the partition offset holding the files, path to bytes, with
     * '/' nesting folders. Each directory table comes before its contents, children as a binary
     * tree in heap order (entry i links to 2i+1 and 2i+2), so both child links are used.
     */
    static File iso(File f, long partition, Map<String, byte[]> files) throws IOException {
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Next free sector, starting at 33 because sector 32 holds the volume header written
            // below. It is a one-element array so that the recursion can move it forward.
            long[] next = {33};
            long[] root = directory(raf, partition, next, files);
            ByteBuffer h = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
            // The header holds the magic, the root table's sector and its size in bytes, then the
            // magic again at 0x7EC. 2028 plus the magic's 20 bytes ends exactly at byte 2048.
            h.put(magic).putInt((int) root[0]).putInt((int) root[1]).position(0x7EC);
            h.put(magic);
            // Sector 32 counted from the partition start, which is byte offset partition + 65536.
            raf.seek(partition + 32 * 2048);
            raf.write(h.array());
        }
        return f;
    }

    private static long[] directory(RandomAccessFile raf, long partition, long[] next,
            Map<String, byte[]> files) throws IOException {
        // names keeps this level's entries in the order the map yields them, first seen first, and
        // each subfolder's files go into a sorted TreeMap for the recursive call.
        Map<String, Map<String, byte[]>> dirs = new TreeMap<>();
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            int slash = e.getKey().indexOf('/');
            String name = slash < 0 ? e.getKey() : e.getKey().substring(0, slash);
            if (!names.contains(name)) names.add(name);
            if (slash >= 0) dirs.computeIfAbsent(name, k -> new TreeMap<>())
                    .put(e.getKey().substring(slash + 1), e.getValue());
        }
        int[] offsets = new int[names.size() + 1];
        // Each entry is 14 fixed bytes (two link shorts, sector, size, attribute byte, name length
        // byte) plus the name, rounded up to a multiple of 4 because links count 4-byte units. A
        // 9-character name takes 23 bytes, rounded to 24.
        for (int i = 0; i < names.size(); i++) offsets[i + 1] = offsets[i] + (14 + names.get(i).length() + 3) / 4 * 4;
        ByteBuffer table = ByteBuffer.allocate(offsets[names.size()]).order(ByteOrder.LITTLE_ENDIAN);
        long tableSector = next[0];
        // The table's sectors are reserved before any child is written, so a table always comes
        // before its contents. A 100-byte table reserves one sector.
        next[0] += (table.capacity() + 2047) / 2048;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            long[] at;
            if (dirs.containsKey(name)) {
                at = directory(raf, partition, next, dirs.get(name));
            } else {
                byte[] bytes = files.get(name);
                // An empty file gets sector 0 and reserves no sectors.
                at = new long[] {bytes.length == 0 ? 0 : next[0], bytes.length};
                raf.seek(partition + next[0] * 2048);
                raf.write(bytes);
                next[0] += (bytes.length + 2047) / 2048;
            }
            table.position(offsets[i]);
            // The links point to entries 2i+1 and 2i+2 as offsets in 4-byte units, or 0 when that
            // entry does not exist. With three names, entry 0 links to 1 and 2, and those two have
            // no children.
            table.putShort((short) (2 * i + 1 < names.size() ? offsets[2 * i + 1] / 4 : 0));
            table.putShort((short) (2 * i + 2 < names.size() ? offsets[2 * i + 2] / 4 : 0));
            // Attribute 0x10 is written for a folder and 0x20 for a file.
            table.putInt((int) at[0]).putInt((int) at[1]).put((byte) (dirs.containsKey(name) ? 0x10 : 0x20));
            table.put((byte) name.length()).put(name.getBytes(StandardCharsets.ISO_8859_1));
        }
        raf.seek(partition + tableSector * 2048);
        raf.write(table.array());
        // Returns the table's sector and byte size. The parent stores them as this folder's entry,
        // or iso stores them in the header.
        return new long[] {tableSector, table.capacity()};
    }
}
