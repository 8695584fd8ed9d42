/*
 * Starts GalradorActivity under Robolectric and drives it through touches, keys, overlay clicks
 * and answered pickers, then checks the effects. The effects checked are the files and log lines
 * left under the app folders, the pad state TouchControlsView last sent, the saved layout and
 * preferences, and the dialogs and toasts shown. The checks read private state through
 * ReflectionHelpers by field name: controls, homeButton, toolbar, legacyA, legacyStart,
 * hiddenByGamepad and the last-sent fields. Renaming any of those breaks the tests that use them.
 * Tests that change the working directory or the security manager put it back before they finish.
 */
package com.galrador.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GalradorActivityTest extends AppTest {

    /**
     * The user home the app uses, where driver.env, the pgo folder, galrador.toml and the saves
     * are placed.
     */
    private final File userHome = new File(home(), "home");

    static GalradorActivity start(Intent intent) {
        // setup runs the activity through create, start and resume until visible, so its views are
        // attached before a test touches them.
        return Robolectric.buildActivity(GalradorActivity.class, intent).setup().get();
    }

    static TouchControlsView controls(GalradorActivity game) {
        return ReflectionHelpers.getField(game, "controls");
    }

    static TouchControlsView.Control control(TouchControlsView view, String id) {
        List<TouchControlsView.Control> all = ReflectionHelpers.getField(view, "controls");
        return all.stream().filter(c -> c.id.equals(id)).findFirst().get();
    }

    /** The control's centre, then its radius, in pixels. */
    static float[] at(TouchControlsView view, String id) {
        TouchControlsView.Control c = control(view, id);
        // x is a fraction of the width, and y and size are fractions of the height; the radius is
        // half the size. A control at y .5 with size .12 in a 1000-pixel-tall view is centred at
        // 500 with radius 60.
        return new float[] {c.x * view.getWidth(), c.y * view.getHeight(), c.size * view.getHeight() * .5f};
    }

    /** What the view last sent to native code: Buttons, LX, LY, RX, RY, LT or RT. */
    static int sent(TouchControlsView view, String what) {
        // The field name is "last" followed by the part, for example lastLX.
        return ReflectionHelpers.<Integer>getField(view, "last" + what);
    }

    /** Robolectric drops Os.setenv, so what onCreate sets is read from its log. */
    static boolean logged(String message) {
        // Needs an exact match of the whole message under the Galrador tag.
        return ShadowLog.getLogsForTag("Galrador").stream().anyMatch(item -> item.msg.equals(message));
    }

    static void tap(View view, float x, float y) {
        // One pointer goes down and up at the same point with no move between, which the layout
        // editor treats as a tap.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** Opens the config overlay with HOME and clicks one of its buttons. */
    static void overlay(GalradorActivity game, String button) {
        // The click is on the HOME button, which opens the overlay; click then flushes the looper
        // after the chosen action runs.
        ReflectionHelpers.<View>getField(game, "homeButton").performClick();
        click(content(dialog()), button);
    }

    static void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startAppliesDriverEnvPgoTurnipAndArguments() throws Exception {
        // The value is written in quotes; the checks below expect them gone both in the log and in
        // the rewritten file.
        write(new File(userHome, "driver.env"), "TU_DEBUG=\"noconform\"\n");
        // Only the first line of profile_path is used, as the log check shows; the second line is
        // ignored.
        write(new File(userHome, "pgo/profile_path"), "/data/pgo/%p.profraw\nignored\n");
        // An ELF header for machine 183 inside a zip in the drivers folder gets unpacked at start
        // into files/drivers/turnip.
        zip(new File(home(), "drivers/Turnip-Rutabaga-v3.zip"), "libvulkan_freedreno.so", elf(183, "turnip"));
        String cwd = System.getProperty("user.dir");
        // The path from the extra loses to the first line of profile_path, as the log check below
        // shows.
        GalradorActivity game = start(new Intent().putExtra("pgo_profile_path", "/from/extra"));
        try {
            // Start changes the process's working directory to home/pgo, which /proc/self/cwd
            // shows. The finally puts it back with pgoChdir so later tests run from where they
            // began.
            assertEquals(new File(home(), "pgo").getCanonicalPath(),
                    Files.readSymbolicLink(Paths.get("/proc/self/cwd")).toString());
        } finally {
            GalradorActivity.pgoChdir(cwd);
        }
        assertTrue(logged("[driver-env] applied TU_DEBUG=noconform"));
        assertTrue(read(new File(userHome, "driver.env")).contains("TU_DEBUG=noconform\n"));
        assertTrue(logged("PGO profile file: /data/pgo/%p.profraw"));
        File turnip = new File(game.getFilesDir(), "drivers/turnip");
        assertTrue(read(new File(turnip, "libvulkan_freedreno.so")).endsWith("turnip"));
        List<String> args = Arrays.asList(game.getArguments());
        // The game data root comes first, and the driver arguments point at the unpacked folder
        // with a trailing slash.
        assertEquals("--game_data_root=" + new File(home(), "game").getAbsolutePath(), args.get(0));
        assertTrue(args.contains("--android_gpu_driver_dir=" + turnip.getAbsolutePath() + "/"));
        assertTrue(args.contains("--android_gpu_driver_name=libvulkan_freedreno.so"));
    }

    @Test
    public void startTakesThePgoExtraArrayAndRejectsAForeignDriver() throws Exception {
        // Machine 62 instead of 183: the library is not copied, and no --android_gpu_driver
        // argument is passed.
        zip(new File(home(), "drivers/Turnip-Rutabaga-v3.zip"), "libvulkan_freedreno.so", elf(62, "x86"));
        String cwd = System.getProperty("user.dir");
        // With an array extra, the first element is the profile path used, as the log check shows.
        GalradorActivity game = start(new Intent().putExtra("pgo_profile_path", new String[] {"/first", "/second"}));
        GalradorActivity.pgoChdir(cwd);
        assertTrue(logged("PGO profile file: /first"));
        assertFalse(new File(game.getFilesDir(), "drivers/turnip/libvulkan_freedreno.so").exists());
        for (String arg : game.getArguments()) assertFalse(arg, arg.startsWith("--android_gpu_driver"));
    }

    @Test
    public void touchControlsReachTheNativePad() {
        // A null intent is enough to start the game screen with the default controls.
        TouchControlsView view = controls(start(null));
        float[] a = at(view, "a");
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a[0], a[1]));
        // Pressing A sets its bit and gives VIRTUAL_KEY haptic feedback; lifting the finger clears
        // the bits to 0.
        assertEquals(TouchControlsView.A, sent(view, "Buttons"));
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed());
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, a[0], a[1]));
        assertEquals(0, sent(view, "Buttons"));

        float[] ls = at(view, "ls");
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, ls[0], ls[1]));
        // A move of a full radius to the right saturates LX at 32767, and releasing returns it to
        // 0.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, ls[0] + ls[2], ls[1]));
        assertEquals(32767, sent(view, "LX"));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, ls[0] + ls[2], ls[1]));
        assertEquals(0, sent(view, "LX"));

        float[] d = at(view, "dpad");
        // Half a radius right and half a radius up from the d-pad centre is a diagonal, so up and
        // right are pressed together.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, d[0] + d[2] / 2, d[1] - d[2] / 2));
        assertEquals(TouchControlsView.DPAD_UP | TouchControlsView.DPAD_RIGHT, sent(view, "Buttons"));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, d[0] + d[2] / 2, d[1] - d[2] / 2));

        float[] rt = at(view, "rt");
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, rt[0], rt[1]));
        // A touch on the right trigger sends its full value, 255.
        assertEquals(255, sent(view, "RT"));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, rt[0], rt[1]));
        assertEquals(0, sent(view, "RT"));

        // Nothing sits at the screen centre, so the view does not consume the touch and returns
        // false.
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN,
                view.getWidth() * .5f, view.getHeight() * .5f)));
    }

    @Test
    public void layoutEditorEditsAreSavedAndReset() {
        GalradorActivity game = start(null);
        TouchControlsView view = controls(game);
        float[] menu = at(view, "menu");
        // Tapping the menu control enters the layout editor: the toolbar is shown, and HOME and
        // the legacy hotspot are hidden.
        tap(view, menu[0], menu[1]);
        assertTrue(view.isEditing());
        View toolbar = ReflectionHelpers.getField(game, "toolbar");
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(game, "homeButton").getVisibility());
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(game, "legacyA").getVisibility());

        float[] a = at(view, "a");
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a[0], a[1]));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, a[0] - 40, a[1]));
        // A second finger lands 40 px from the first and spreads to 80 px, twice the distance, so
        // the size doubles from .12 to .24. x keeps only the first finger's 40 px drag to the
        // left.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                a[0] - 40, a[1], a[0], a[1]));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, a[0] - 40, a[1], a[0] + 40, a[1]));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                a[0] - 40, a[1], a[0] + 40, a[1]));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, a[0] - 40, a[1]));
        TouchControlsView.Control moved = control(view, "a");
        // The starting x is .80, so the drag moves it by 40 pixels as a fraction of the width.
        assertEquals(.80f - 40f / view.getWidth(), moved.x, 1e-4);
        assertEquals(.24f, moved.size, 1e-4);
        // Size - divides the size by 1.12, and Show / hide hides the selected control, a.
        click(toolbar, "Size -");
        assertEquals(.24f / 1.12f, moved.size, 1e-4);
        click(toolbar, "Show / hide");
        click(toolbar, "Done");
        assertFalse(view.isEditing());
        assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(game, "homeButton").getVisibility());

        // A new activity reloads the layout, so position, size and the hidden state were saved
        // when Done was pressed.
        GalradorActivity again = start(null);
        TouchControlsView.Control loaded = control(controls(again), "a");
        assertEquals(moved.x, loaded.x, 1e-4);
        assertEquals(moved.size, loaded.size, 1e-4);
        assertFalse(loaded.visible);
        overlay(again, "Edit touch layout");
        // Reset asks for confirmation, and only the positive button restores the defaults: x .80,
        // size .12, visible.
        click(ReflectionHelpers.getField(again, "toolbar"), "Reset");
        positive(dialog());
        assertEquals(.80f, loaded.x, 0);
        assertEquals(.12f, loaded.size, 0);
        assertTrue(loaded.visible);
    }

    @Test
    public void controlSettingsChangeTheViewAndAreSaved() {
        GalradorActivity game = start(null);
        TouchControlsView view = controls(game);
        overlay(game, "Control settings");
        View settings = content(dialog());
        // Both switches start on, so clicking each one turns vibration and hiding with a gamepad
        // off.
        click(settings, "Vibrate on press");
        click(settings, "Hide controls when using a gamepad");
        View label = find(settings, "Control opacity: 75 %");
        ((SeekBar) ((ViewGroup) label.getParent()).getChildAt(1)).setProgress(25);
        assertFalse(view.haptics);
        assertFalse(view.hideWithGamepad);
        assertEquals(.40f, view.opacity, 1e-6);
        positive(dialog());
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("galrador_controls", 0);
        // The defaults passed here are the opposite of the expected values, so a missing key fails
        // the check.
        assertFalse(prefs.getBoolean("haptics", true));
        assertFalse(prefs.getBoolean("hide_with_gamepad", true));
        assertEquals(.40f, prefs.getFloat("opacity", 0), 1e-6);
    }

    @Test
    public void hotspotsAndEnterKeysPressTheirBits() {
        GalradorActivity game = start(null);
        TouchControlsView view = controls(game);
        View a = ReflectionHelpers.getField(game, "legacyA");
        View start = ReflectionHelpers.getField(game, "legacyStart");
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        start.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        // A and Start together give 0x1010, and lifting Start leaves 0x1000, so CANCEL on A
        // releases it just as UP would.
        assertEquals(0x1010, sent(view, "Buttons"));
        start.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        assertEquals(0x1000, sent(view, "Buttons"));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 1));
        assertEquals(0, sent(view, "Buttons"));
        // Each of the three keys presses START while held, is consumed, and releases it on key up.
        for (int code : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER}) {
            assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
            assertEquals(TouchControlsView.START, sent(view, "Buttons"));
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            assertEquals(0, sent(view, "Buttons"));
        }
    }

    @Test
    public void gamepadHidesControlsUntilRemovedOrTouched() {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        // The shadow device is given the gamepad source, so key events from it count as gamepad
        // input.
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD);
        GalradorActivity game = start(null);
        TouchControlsView view = controls(game);
        View home = ReflectionHelpers.getField(game, "homeButton");
        KeyEvent fromPad = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        Shadow.<ShadowInputEvent>extract(fromPad).setDevice(pad);

        game.dispatchKeyEvent(fromPad);
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "hiddenByGamepad"));
        assertEquals(View.GONE, home.getVisibility());
        float[] a = at(view, "a");
        // Touching the hidden controls shows them again, and that touch presses no button.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a[0], a[1]));
        assertFalse(ReflectionHelpers.<Boolean>getField(view, "hiddenByGamepad"));
        assertEquals(0, sent(view, "Buttons"));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, a[0], a[1]));

        game.dispatchKeyEvent(fromPad);
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "hiddenByGamepad"));
        // Removing a device, id 7 here, clears the gamepad hiding and shows HOME again.
        game.onInputDeviceRemoved(7);
        assertFalse(ReflectionHelpers.<Boolean>getField(view, "hiddenByGamepad"));
        assertEquals(View.VISIBLE, home.getVisibility());
    }

    @Test
    public void homeModeAndBackToggleTheOverlayOncePerPress() {
        GalradorActivity game = start(null);
        View home = ReflectionHelpers.getField(game, "homeButton");
        // Each HOME click toggles the overlay: the first opens it and the second closes it.
        home.performClick();
        AlertDialog overlay = dialog();
        assertTrue(overlay.isShowing());
        home.performClick();
        assertFalse(overlay.isShowing());

        KeyEvent mode = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE);
        assertTrue(game.dispatchKeyEvent(mode));
        overlay = dialog();
        assertTrue(overlay.isShowing());
        // A repeat of the held MODE key and its release leave the overlay open, so one press
        // toggles it only once. BACK then closes it and is consumed without finishing the
        // activity.
        game.dispatchKeyEvent(KeyEvent.changeTimeRepeat(mode, 1, 1));
        game.dispatchKeyEvent(KeyEvent.changeAction(mode, KeyEvent.ACTION_UP));
        assertTrue(overlay.isShowing());
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(overlay.isShowing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void overlaySavesPresetAndSwitchAndOffersRestart() throws Exception {
        // The comment line and the unknown key with its trailing comment must survive the save
        // unchanged, at the start of the file.
        File toml = write(new File(userHome, "galrador.toml"), "# mine\ncustom_key = 1 # kept\n");
        GalradorActivity game = start(null);
        // Clicking the compatibility preset refreshes the overlay: full readback and safe audio
        // are checked, and Disable MSAA is off.
        overlay(game, "compatibility");
        View overlay = content(dialog());
        assertTrue(((RadioButton) find(overlay, "full")).isChecked());
        assertTrue(((RadioButton) find(overlay, "safe")).isChecked());
        assertFalse(((Switch) find(overlay, "Disable MSAA")).isChecked());
        click(overlay, "Skip the intro");
        positive(dialog());
        String saved = read(toml);
        assertTrue(saved.startsWith("# mine\ncustom_key = 1 # kept\n"));
        // The saved file holds the preset's values under readback_resolve and gpu_sin_msaa, plus
        // the switch that was clicked under bl_intro_skip.
        assertTrue(saved.contains("readback_resolve = \"full\"\n"));
        assertTrue(saved.contains("gpu_sin_msaa = false\n"));
        assertTrue(saved.contains("bl_intro_skip = true\n"));
        // A save in game is followed by the restart prompt, not a toast.
        assertEquals("Settings Saved", title(dialog()));
        assertNotNull(find(content(dialog()), "Restart"));
    }

    @Test
    public void turnipDriverInstallsFromZipAndIsRemoved() throws Exception {
        GalradorActivity game = start(null);
        ReflectionHelpers.<View>getField(game, "homeButton").performClick();
        // With no custom driver installed, the label says stock and there is no Use stock driver
        // button.
        assertNotNull(find(content(dialog()), "Vulkan driver: stock"));
        assertNull(find(content(dialog()), "Use stock driver"));
        click(content(dialog()), "Install Turnip driver (.zip)");
        // The library may sit in a subfolder of the zip; a header with no bytes after it is
        // enough.
        pick(game, zip(new File(home(), "turnip.zip"), "lib/arm64-v8a/libvulkan_freedreno.so", elf(183, "")));
        assertEquals("Turnip Driver Installed", title(dialog()));
        assertTrue(TurnipDriverManager.isInstalled(game.getFilesDir()));

        // Reopening the overlay reads the driver state again, so the label now says custom Turnip.
        ReflectionHelpers.<View>getField(game, "homeButton").performClick();
        assertNotNull(find(content(dialog()), "Vulkan driver: custom Turnip"));
        click(content(dialog()), "Use stock driver");
        assertEquals("Stock Driver Selected", title(dialog()));
        assertFalse(TurnipDriverManager.isInstalled(game.getFilesDir()));

        overlay(game, "Install Turnip driver (.zip)");
        // A zip without the library fails the install and shows an error dialog.
        pick(game, zip(new File(home(), "empty.zip"), "readme.txt", new byte[1]));
        assertEquals("Driver Install Failed", title(dialog()));
    }

    @Test
    public void savesExportAndImportBack() throws Exception {
        File slot1 = write(new File(userHome, "SaveData/Profile/slot1.sav"), "one");
        File slot2 = write(new File(userHome, "slot2.sav"), new byte[] {0, 1, 2});
        GalradorActivity game = start(null);
        // Written after start; as an app file it is left out of the export, which counts only the
        // two saves.
        write(new File(userHome, "galrador.toml"), "x = 1\n");
        File backup = new File(home(), "backup.zip");
        overlay(game, "Export saves");
        pick(game, backup);
        assertEquals("Exported 2 save file(s).", ShadowToast.getTextOfLatestToast());
        // The whole home is deleted, so only the import can bring the saves back.
        XdvdfsExtractor.deleteRecursive(userHome);

        overlay(game, "Import saves");
        pick(game, backup);
        assertEquals("Save Data Imported", title(dialog()));
        assertEquals("one", read(slot1));
        assertEquals(Arrays.toString(new byte[] {0, 1, 2}), Arrays.toString(Files.readAllBytes(slot2.toPath())));
        // After the import the home holds just the two restored entries and no app files.
        assertEquals(Arrays.asList("SaveData", "slot2.sav"), Arrays.asList(userHome.list()).stream().sorted().toList());
    }

    @Test
    public void unsafeOrBrokenSaveZipsFailTheImport() throws Exception {
        GalradorActivity game = start(null);
        overlay(game, "Import saves");
        // The second entry climbs out of the home with "..", so the import throws and nothing
        // appears beside the home.
        pick(game, zip(new File(home(), "evil.zip"), "ok.sav", new byte[1], "../outside.sav", new byte[1]));
        assertEquals("Save Import Failed", title(dialog()));
        assertFalse(new File(home(), "outside.sav").exists());

        overlay(game, "Import saves");
        // Plain text yields no zip entries, so importFromZip counts none and throws, and the
        // import fails.
        pick(game, write(new File(home(), "junk.zip"), "not a zip"));
        assertEquals("Save Import Failed", title(dialog()));
    }

    @Test
    public void restartStartsTheLauncherInAFreshTask() {
        GalradorActivity game = start(null);
        // Allows everything except System.exit, which becomes an exception. The restart's exit
        // therefore stops inside overlay instead of ending the test run, and the finally removes
        // the manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {
            }
            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            overlay(game, "Restart");
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting, the restart started LauncherActivity with CLEAR_TASK and NEW_TASK and
        // finished the game activity.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        int fresh = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(fresh, next.getFlags() & fresh);
        assertTrue(game.isFinishing());
    }

    @Test
    public void shaderNoticesShowAsToasts() {
        GalradorActivity game = start(null);
        // An empty notice shows no toast; a non-empty one is shown as its text.
        game.showShaderToast("");
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        game.showShaderToast("Compiling shaders");
        idle();
        assertEquals("Compiling shaders", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseReleasesButtonsAndEndsEditing() {
        ActivityController<GalradorActivity> controller = Robolectric.buildActivity(GalradorActivity.class).setup();
        TouchControlsView view = controls(controller.get());
        // The legacy A hotspot and the on-screen B are held together, so both bits are sent.
        ReflectionHelpers.<View>getField(controller.get(), "legacyA").dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        float[] b = at(view, "b");
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, b[0], b[1]));
        assertEquals(TouchControlsView.A | TouchControlsView.B, sent(view, "Buttons"));
        // Pausing releases every button, and pausing while editing also ends the layout editor.
        controller.pause();
        assertEquals(0, sent(view, "Buttons"));
        controller.resume();
        view.setEditing(true);
        controller.pause();
        assertFalse(view.isEditing());
    }
}
