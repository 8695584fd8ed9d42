/*
 * Checks the rules the jobs depend on, one test per helper: config parsing and in-place rewriting,
 * the atomic file swap with its backup fallback, the driver environment filter, Turnip driver
 * install from a zip, XDVDFS planning and extraction, and touch control geometry. Each test builds
 * its inputs under a rules folder in the test home. File swaps are steered with a rename callback
 * that fails on chosen calls, and the touch tests reuse the game activity test's helpers to find a
 * control's centre and radius and read the value it last sent.
 */
package com.galrador.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** The rules the jobs rest on, one group a class. */
public class RulesTest extends AppTest {

    private final File dir = new File(home(), "rules");

    @Test
    public void configStoreParsesAndRewritesInPlace() throws Exception {
        // Covers an inline comment, a single-quoted string, a non-numeric int, a key given twice
        // (the indented second one) and an unknown section whose line must survive unchanged.
        write(new File(dir, "galrador.toml"), "# top\n"
                + "gpu_sin_msaa = false # inline\n"
                + "readback_resolve = 'full'\n"
                + "vulkan_pipeline_creation_threads = many\n"
                + "vulkan_descriptor_memo_capacity = 7\n"
                + "  vulkan_descriptor_memo_capacity = 9\n"
                + "[extra]\n"
                + "custom = \"a#b\" # note\n");
        ConfigStore config = ConfigStore.load(dir);
        assertFalse(config.noMsaa);
        assertEquals("full", config.readbackResolve);
        // "many" is not a number, so the thread count reads as -1 and is written back as -1.
        assertEquals(-1, config.pipelineThreads);
        // The later duplicate wins: 9, not 7.
        assertEquals(9, config.descriptorMemoCapacity);
        config.save(dir);
        List<String> lines = Files.readAllLines(new File(dir, "galrador.toml").toPath());
        // Known keys are rewritten where they stood, with double quotes and without their inline
        // comments; the unknown section is kept as written and a key missing from the file is
        // appended after it.
        assertEquals(Arrays.asList("# top", "gpu_sin_msaa = false", "readback_resolve = \"full\"",
                "vulkan_pipeline_creation_threads = -1", "vulkan_descriptor_memo_capacity = 9",
                "[extra]", "custom = \"a#b\" # note", "gpu_cor_presenta_rb_swap = true"), lines.subList(0, 8));
        assertEquals(1, lines.stream().filter(l -> l.contains("vulkan_descriptor_memo_capacity")).count());
        assertFalse(new File(dir, "galrador.toml.tmp").exists());
    }

    @Test
    public void replaceFileFallsBackToABackupAndRestoresIt() throws Exception {
        File target = write(new File(dir, "t"), "old");
        File tmp = write(new File(dir, "t.tmp"), "new");
        int[] calls = {0};
        // The mover fails only on its first call, so the direct rename fails and the backup route
        // must still end with the new text and no t.bak left.
        ConfigStore.replaceFile(tmp, target, (from, to) -> calls[0]++ > 0 && from.renameTo(to));
        assertEquals("new", read(target));
        assertFalse(new File(dir, "t.bak").exists());

        write(tmp, "newer");
        calls[0] = 0;
        assertThrows(IOException.class, () -> ConfigStore.replaceFile(tmp, target,
                (from, to) -> ++calls[0] != 1 && calls[0] != 3 && from.renameTo(to)));
        assertEquals("new", read(target));
        assertFalse(tmp.exists());
    }

    @Test
    public void driverEnvAppliesAllowedKeysOnly() throws Exception {
        DriverEnvLoader loader = new DriverEnvLoader();
        // A missing driver.env makes load return false.
        assertFalse(loader.load(dir));
        write(new File(dir, "driver.env"), "# comment\nTU_DEBUG = \"sysmem\"\nLD_PRELOAD=/x.so\n"
                + "FD_MESA_DEBUG=''\nMESA_SHADER_CACHE_DIR='/cache'\nno equals sign\n");
        assertTrue(loader.load(dir));
        // Only the two non-empty values of allowed keys are applied: LD_PRELOAD is not allowed,
        // the empty quoted value is dropped, the line without "=" is skipped, and surrounding
        // quotes and spaces are stripped.
        assertEquals(Map.of("TU_DEBUG", "sysmem", "MESA_SHADER_CACHE_DIR", "/cache"), loader.applied());
    }

    @Test
    public void turnipPrefersTheExactNameAndRefusesOtherMachines() throws Exception {
        File files = new File(dir, "files");
        // 183 and 62 are the ELF machine codes for AArch64 and x86-64; the zip holds two AArch64
        // libraries and the exact file name must win over the first entry.
        File good = zip(new File(dir, "good.zip"), "a/other.so", elf(183, "other"),
                "b/libvulkan_freedreno.so", elf(183, "exact"));
        assertEquals("libvulkan_freedreno.so", TurnipDriverManager.installFromZip(new FileInputStream(good), files));
        assertTrue(read(TurnipDriverManager.driverFile(files)).endsWith("exact"));
        File x86 = zip(new File(dir, "x86.zip"), "libvulkan_freedreno.so", elf(62, "x86"));
        assertThrows(IOException.class, () -> TurnipDriverManager.installFromZip(new FileInputStream(x86), files));
        // The rejected x86 zip leaves the earlier driver in place.
        assertTrue(TurnipDriverManager.isInstalled(files));
        assertTrue(TurnipDriverManager.remove(files));
        assertFalse(TurnipDriverManager.isInstalled(files));
        // Removing when nothing is installed still reports true.
        assertTrue(TurnipDriverManager.remove(files));
    }

    /**
     * Takes arguments in path, text pairs; an odd count would read past the end.
     */
    private static Map<String, byte[]> files(String... pathThenText) {
        Map<String, byte[]> files = new TreeMap<>();
        for (int i = 0; i < pathThenText.length; i += 2) {
            files.put(pathThenText[i], pathThenText[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    @Test
    public void xdvdfsPlansAndExtractsANestedTreeAtAnOffset() throws Exception {
        Map<String, byte[]> content = files("default.xex", "xex", "WillowGame/Config/a.ini", "ini",
                "WillowGame/b.txt", "b", "zz.txt", "");
        // A 3 MiB file forces extraction to copy in more than one chunk.
        content.put("WillowGame/Movies/big.bik", new byte[3 << 20]);
        // The filesystem is placed at a nonzero offset, which inspect must find and report as
        // partitionOffset.
        File image = iso(new File(dir, "offset.iso"), 0x02080000L, content);
        try (FileChannel channel = new RandomAccessFile(image, "r").getChannel()) {
            String sha = String.format("%064X", new java.math.BigInteger(1,
                    MessageDigest.getInstance("SHA-256").digest("xex".getBytes(StandardCharsets.UTF_8))));
            // The expected hash is given in lower case and still matches; the plan reports it in
            // upper case, so the comparison ignores case.
            XdvdfsExtractor.ExtractionPlan plan = XdvdfsExtractor.inspect(channel, sha.toLowerCase());
            assertEquals(0x02080000L, plan.partitionOffset);
            assertEquals(sha, plan.xexSha256);
            // 7 is the other payloads: 3 for "xex", 3 for "ini", 1 for "b" and 0 for the empty
            // zz.txt.
            assertEquals((3 << 20) + 7, plan.totalBytes);
            assertTrue(assertThrows(XdvdfsExtractor.InvalidIsoException.class, () -> XdvdfsExtractor.inspect(
                    channel, XdvdfsExtractor.EXPECTED_XEX_SHA256)).getMessage().startsWith("Unsupported"));

            List<String> progress = new ArrayList<>();
            File out = new File(dir, "out");
            XdvdfsExtractor.extract(channel, plan, out, new AtomicBoolean(),
                    (bytes, total, done, count, path) -> progress.add(bytes + "/" + total + " " + done + "/" + count));
            // 2 MiB and 1 MiB chunks of the big file, one chunk for each other file but the empty
            // one, and one call per finished file.
            assertEquals(2 + 3 + 5, progress.size());
            // The last callback reports all bytes done and all five files finished.
            assertEquals(((3 << 20) + 7) + "/" + ((3 << 20) + 7) + " 5/5", progress.get(progress.size() - 1));
            for (Map.Entry<String, byte[]> e : content.entrySet()) {
                assertTrue(e.getKey(), Arrays.equals(e.getValue(), Files.readAllBytes(new File(out, e.getKey()).toPath())));
            }
            assertThrows(XdvdfsExtractor.CancelledException.class, () -> XdvdfsExtractor.extract(
                    channel, plan, new File(dir, "cancelled"), new AtomicBoolean(true), null));
        }
    }

    @Test
    public void xdvdfsRefusesBrokenImages() throws Exception {
        // An entry named ".." would escape the output folder, so inspect refuses it.
        File unsafe = iso(new File(dir, "unsafe.iso"), 0, files("default.xex", "x", "..", "up"));
        File cut = iso(new File(dir, "cut.iso"), 0, files("default.xex", "x", "zz.bin", "tail"));
        try (RandomAccessFile raf = new RandomAccessFile(cut, "rw")) {
            // Dropping one byte cuts off the end of zz.bin, which this image places last.
            raf.setLength(raf.length() - 1);
        }
        File plain = write(new File(dir, "plain.iso"), new byte[100_000]);
        String[][] cases = {{unsafe.getName(), "Unsafe entry name in ISO: .."},
                {cut.getName(), "File extends past end of ISO: zz.bin"},
                {plain.getName(), "Not a recognized Xbox 360 ISO (XDVDFS header not found)."}};
        for (String[] c : cases) {
            try (FileChannel channel = new RandomAccessFile(new File(dir, c[0]), "r").getChannel()) {
                assertEquals(c[1], assertThrows(XdvdfsExtractor.InvalidIsoException.class,
                        () -> XdvdfsExtractor.inspect(channel, null)).getMessage());
            }
        }
        assertEquals("Not enough free storage. Need 9.00 GB, available 8.00 GB.", assertThrows(IOException.class,
                () -> XdvdfsExtractor.checkFreeSpace(8L << 30, 8L << 30, 1L << 30)).getMessage());
    }

    @Test
    public void dpadAnglesAndStickClamping() {
        TouchControlsView view = GalradorActivityTest.controls(GalradorActivityTest.start(null));
        float[] d = GalradorActivityTest.at(view, "dpad");
        int up = TouchControlsView.DPAD_UP, down = TouchControlsView.DPAD_DOWN;
        int left = TouchControlsView.DPAD_LEFT, right = TouchControlsView.DPAD_RIGHT;
        // Expected buttons for each 45° step counterclockwise from the right; the diagonals press
        // two directions at once.
        int[] expected = {right, right | up, up, up | left, left, left | down, down, down | right};
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(k * 45);
            // Touches sit at 0.6 of the pad radius; y is subtracted because screen y grows
            // downward.
            float x = d[0] + (float) (Math.cos(a) * d[2] * .6), y = d[1] - (float) (Math.sin(a) * d[2] * .6);
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
            assertEquals(k * 45 + "°", expected[k], GalradorActivityTest.sent(view, "Buttons"));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        }
        // At 0.1 of the radius the touch falls in the dead centre and sends no direction.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, d[0] + d[2] * .1f, d[1]));
        assertEquals(0, GalradorActivityTest.sent(view, "Buttons"));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, d[0], d[1]));

        float[] s = GalradorActivityTest.at(view, "rs");
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, s[0], s[1]));
        // Dragging twice the radius along the diagonal clamps to the stick's edge, so each axis
        // gets 32767 times cos 45°, rounded to 23170, with Y negated because down on screen is
        // negative on the stick.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, s[0] + 2 * s[2], s[1] + 2 * s[2]));
        assertEquals(23170, GalradorActivityTest.sent(view, "RX"));
        assertEquals(-23170, GalradorActivityTest.sent(view, "RY"));
    }
}
