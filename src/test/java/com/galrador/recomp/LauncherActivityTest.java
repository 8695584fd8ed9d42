/*
 * Drives the launcher screen under Robolectric, starting it through the package's launch intent
 * and reading widgets by their visible text. Disc images are built from a small file map, fed
 * through the file picker or straight into installPlan, and then the test checks the game folder,
 * the staging folder and the button states. Later tests check that Play starts the game activity
 * with the data root as its first argument, and that the settings overlay leaves out game-only
 * actions while still saving the config.
 */
package com.galrador.recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LauncherActivityTest extends AppTest {

    /**
     * Install target the tests inspect; its sibling game.staging must be gone after every
     * finished, failed or cancelled install.
     */
    private final File game = new File(home(), "game");

    /** Starts the app as Android would: through the package's launch intent. */
    private LauncherActivity launch() {
        // Using the launch intent rather than naming the class also checks that the manifest
        // routes the package's main entry to LauncherActivity.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.galrador.recomp");
        return (LauncherActivity) Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
    }

    private static View root(LauncherActivity launcher) {
        return launcher.getWindow().getDecorView();
    }

    /**
     * Three entries: the xex whose text sets the hash the version check sees, a config file under
     * a nested folder, and a 5000-byte zero file so more than tiny payloads are copied.
     */
    private static Map<String, byte[]> disc(String xex) {
        Map<String, byte[]> files = new TreeMap<>();
        files.put("default.xex", xex.getBytes(StandardCharsets.UTF_8));
        files.put("WillowGame/Config/Default.ini", "[Engine]\n".getBytes(StandardCharsets.UTF_8));
        files.put("readme.txt", new byte[5000]);
        return files;
    }

    @Test
    public void launchIntentOpensLauncherWithPlayDisabled() {
        LauncherActivity launcher = launch();
        assertFalse(((Button) find(root(launcher), "Play")).isEnabled());
        assertTrue(find(root(launcher), "Install from disc image").isEnabled());
        // With no game folder the status line reads as not installed, so Play starts disabled.
        assertTrue(find(root(launcher), "Game not installed.").isShown());
    }

    @Test
    public void discOfAnotherVersionFailsTheInstall() throws Exception {
        // A xex with other contents hashes differently, so the version check rejects it and the
        // picker path must end in a dialog.
        File image = iso(new File(home(), "other.iso"), 0, disc("another version"));
        LauncherActivity launcher = launch();
        click(root(launcher), "Install from disc image");
        pick(launcher, image);
        await(() -> dialog() != null);
        assertEquals("Install Failed", title(dialog()));
        // The message must start with "Unsupported"; a title alone would not tell a version
        // mismatch from a broken image.
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).startsWith("Unsupported"));
        assertFalse(game.exists());
        assertFalse(new File(home(), "game.staging").exists());
        // Install stays enabled after the failure so the user can pick another image.
        assertTrue(find(root(launcher), "Install from disc image").isEnabled());
    }

    @Test
    public void installBehindTheVersionCheckGivesTheGameFolder() throws Exception {
        File image = iso(new File(home(), "game.iso"), 0, disc("the game"));
        LauncherActivity launcher = launch();
        try (FileChannel channel = new RandomAccessFile(image, "r").getChannel()) {
            // A null expected hash makes inspect skip the version check, so this disc, which fails
            // it through the picker, still yields a plan.
            XdvdfsExtractor.ExtractionPlan plan = XdvdfsExtractor.inspect(channel, null);
            launcher.installPlan(channel, plan);
            idle();
            // The ready marker holds the plan's xex hash and a newline, written into the final
            // folder once the copy is done.
            assertEquals(plan.xexSha256 + "\n", read(new File(game, XdvdfsExtractor.READY_MARKER)));
        }
        assertEquals("the game", read(new File(game, "default.xex")));
        assertEquals("[Engine]\n", read(new File(game, "WillowGame/Config/Default.ini")));
        assertArrayEquals(new byte[5000], java.nio.file.Files.readAllBytes(new File(game, "readme.txt").toPath()));
        assertFalse(new File(home(), "game.staging").exists());
        assertTrue(find(root(launcher), "Play").isEnabled());
        assertTrue(find(root(launcher), "Game installed.").isShown());
    }

    @Test
    public void cancelLeavesNeitherStagingNorGame() throws Exception {
        File image = iso(new File(home(), "game.iso"), 0, disc("the game"));
        LauncherActivity launcher = launch();
        // Cancel is pressed before installPlan runs; the test expects that earlier press to end
        // the install as cancelled with nothing left behind.
        click(root(launcher), "Cancel");
        try (FileChannel channel = new RandomAccessFile(image, "r").getChannel()) {
            launcher.installPlan(channel, XdvdfsExtractor.inspect(channel, null));
        }
        idle();
        assertTrue(find(root(launcher), "Install cancelled.").isShown());
        assertFalse(game.exists());
        assertFalse(new File(home(), "game.staging").exists());
    }

    @Test
    public void playStartsTheGame() throws Exception {
        // Only default.xex and the WillowGame folder are made, with no ready marker, and Play is
        // still expected to start the game.
        write(new File(game, "default.xex"), "the game");
        new File(game, "WillowGame").mkdirs();
        LauncherActivity launcher = launch();
        click(root(launcher), "Play");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GalradorActivity.class.getName(), started.getComponent().getClassName());
        GalradorActivity gameActivity = Robolectric.buildActivity(GalradorActivity.class, started).setup().get();
        assertTrue(GalradorActivity.gameRunning);
        // The first launch argument passes the game folder's absolute path as the data root.
        assertEquals("--game_data_root=" + game.getAbsolutePath(), gameActivity.getArguments()[0]);
    }

    @Test
    public void settingsOverlayHasNoGameDriverOrSaveButtons() throws Exception {
        LauncherActivity launcher = launch();
        click(root(launcher), "Settings");
        View overlay = content(dialog());
        for (String gameOnly : new String[] {"Edit touch layout", "Restart",
                "Install Turnip driver (.zip)", "Export saves", "Import saves"}) {
            // find returns null when no view shows that text, so each game-only action must be
            // absent here.
            assertNull(gameOnly, find(overlay, gameOnly));
        }
        click(overlay, "safe");
        // The positive button saves; the config lands in a home subfolder of the app home, and the
        // option clicked just before sets the audio frame count to 2048.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(read(new File(home(), "home/galrador.toml")).contains("audio_sdl_tramas_dispositivo = 2048"));
    }
}
