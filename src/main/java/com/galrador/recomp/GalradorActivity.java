/*
 * Runs the game on top of SDLActivity. Before the native side starts, onCreate records driver
 * variables into driver.env, chooses a PGO profile path, sets HOME and TMPDIR style variables and
 * unpacks an optional Turnip Vulkan library, and getArguments turns that state into the native
 * command line. It then places touch controls, an edit toolbar, a HOME button and two invisible
 * hotspots over the SDL layout. Hotspots and the Enter keys all pass button bits through
 * setTouchButton into the shared touchButtons mask, which goes to the controls view or, when that
 * view is missing, straight to the native pad. The config overlay opens document pickers whose
 * results come back to onActivityResult by request code, and each path can end in a restart
 * through LauncherActivity.
 */
package com.galrador.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.libsdl.app.SDLActivity;

/**
 * Game activity: the SDL surface plus on-screen touch controls with a layout
 * editor, a config overlay, and Turnip driver and save data management.
 */
public final class GalradorActivity extends SDLActivity implements TouchControlsView.Host,
        InputManager.InputDeviceListener {

    private static final String TAG = "Galrador";
    /**
     * Looked up under the external home's drivers folder; prepareTurnip extracts only the
     * TURNIP_LIB entry from it.
     */
    private static final String TURNIP_ZIP = "Turnip-Rutabaga-v3.zip";
    private static final String TURNIP_LIB = "libvulkan_freedreno.so";
    /**
     * These request codes must stay distinct, because onActivityResult tells picker results apart
     * only by comparing against them.
     */
    private static final int REQ_PICK_TURNIP = 1002;
    private static final int REQ_EXPORT_SAVES = 1003;
    private static final int REQ_IMPORT_SAVES = 1004;

    /**
     * The game folder under the app home, passed to native code as --game_data_root.
     */
    private File gameRoot;
    /**
     * Null when no usable Turnip library is prepared; getArguments adds the driver flags only when
     * it is set.
     */
    private File turnipDir;
    /**
     * Same path as userDir in onCreate; driver.env loading, the config overlay and save import and
     * export all use this field.
     */
    private File homeDir;
    // Loads driver.env overrides from the home directory.
    private DriverEnvLoader driverEnvLoader;
    // Config overlay dialog, while it is showing.
    private AlertDialog configDialog;
    /**
     * The folder loadLibraries changes into. It is home/pgo, not the home/home/pgo folder that
     * holds the profile_path file.
     */
    private File pgoDir;
    /**
     * The path chosen in onCreate, from the file first and then the launch extra, or null when
     * neither gave one.
     */
    private String pgoProfilePath;

    /**
     * Stays null when SDL created no layout; the touch paths then write the native pad directly.
     */
    private TouchControlsView controls;
    private LinearLayout toolbar;
    private Button homeButton;
    /**
     * Invisible START and A hotspots, hidden while the layout editor is open.
     */
    private View legacyStart, legacyA;

    /**
     * After the native libraries are loaded, chdir into the PGO directory
     * when a profile path was given.
     */
    @Override
    public void loadLibraries() {
        // Runs first so the native libraries, including the one that provides pgoChdir, are loaded
        // before it is called.
        super.loadLibraries();
        // onCreate assigns pgoDir and pgoProfilePath before super.onCreate, which loads the
        // libraries. Without a profile path the working directory is left alone.
        if (pgoProfilePath == null) return;
        // mkdirs returns false on a folder that already exists, so isDirectory is tested first; a
        // folder that cannot be made skips the chdir.
        if (!pgoDir.isDirectory() && !pgoDir.mkdirs()) return;
        pgoChdir(pgoDir.getAbsolutePath());
    }

    /**
     * Implemented in native code and called only from loadLibraries, once the libraries are
     * loaded.
     */
    public static native void pgoChdir(String path);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so the flag is true for the whole span until onDestroy clears
        // it.
        gameRunning = true;
        // External app storage is preferred; the internal files directory is the fallback when
        // external storage is unavailable.
        File home = getExternalFilesDir(null);
        if (home == null) home = getFilesDir();

        driverEnvLoader = new DriverEnvLoader();
        homeDir = new File(home, "home");
        if (!homeDir.exists() && !homeDir.mkdirs()) {
            Log.w(TAG, "Could not create " + homeDir);
        }
        // load reads home/driver.env before captureDriverEnvironment rewrites that same file
        // further down. The rewrite carries the loaded overrides forward through applied(), so
        // running it first would drop them from the file.
        if (driverEnvLoader.load(homeDir)) {
            Log.i(TAG, "[driver-env] loaded " + driverEnvLoader.applied().size()
                    + " override(s) from " + new File(homeDir, "driver.env"));
        } else {
            Log.i(TAG, "[driver-env] no usable overrides; stock environment");
        }

        // The PGO profile path is read from home/pgo/profile_path, or else taken
        // from the pgo_profile_path launch extra, and exported as LLVM_PROFILE_FILE.
        String profilePath = null;
        // This is home/home/pgo/profile_path, under the user home, not inside pgoDir.
        File profilePathFile = new File(home, "home/pgo/profile_path");
        if (profilePathFile.isFile()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(profilePathFile), StandardCharsets.UTF_8))) {
                // Only the first line is used. An empty first line counts as no path, which lets
                // the launch extra apply instead.
                profilePath = reader.readLine();
                if (profilePath != null && profilePath.isEmpty()) profilePath = null;
            } catch (Exception e) {
                Log.w(TAG, "Could not read PGO profile path", e);
            }
        }
        if (profilePath != null) {
            try {
                // Set before super.onCreate, so it is already in the process environment when the
                // native libraries load.
                Os.setenv("LLVM_PROFILE_FILE", profilePath, true);
                Log.i(TAG, "PGO profile file: " + profilePath);
            } catch (Exception e) {
                Log.w(TAG, "Could not set PGO profile file", e);
            }
        }
        String pgoOverride = null;
        // The launch extra is read only when the file gave no path, so the file always takes
        // precedence.
        if (profilePath == null) {
            Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
            // The extra may be a String or a String[]. For an array only the first element is
            // used, and an empty array gives no override.
            Object v = extras != null ? extras.get("pgo_profile_path") : null;
            if (v instanceof String) {
                pgoOverride = (String) v;
            } else if (v instanceof String[]) {
                String[] arr = (String[]) v;
                if (arr.length > 0) pgoOverride = arr[0];
            }
            if (pgoOverride != null) {
                try {
                    Os.setenv("LLVM_PROFILE_FILE", pgoOverride, true);
                    Log.i(TAG, "PGO profile file: " + pgoOverride);
                } catch (Exception e) {
                    Log.w(TAG, "Could not set PGO profile file", e);
                }
            }
        }
        pgoDir = new File(home, "pgo");
        // Whichever source won is kept for loadLibraries; null means no chdir happens.
        pgoProfilePath = profilePath != null ? profilePath : pgoOverride;

        gameRoot = new File(home, "game");
        // Same path as homeDir; it becomes HOME, XDG_DATA_HOME and REX_APP_FOLDER below.
        File userDir = new File(home, "home");
        if (!userDir.exists() && !userDir.mkdirs()) {
            Log.w(TAG, "Could not create " + userDir);
        }

        // Writes the live driver variables, plus the overrides loaded above, into
        // userDir/driver.env.
        captureDriverEnvironment(userDir, driverEnvLoader.applied());
        // Must run before super.onCreate, because getArguments reads turnipDir when SDL starts
        // native code.
        turnipDir = prepareTurnip(home);
        try {
            // All four variables are set in one try block, so a failure part-way leaves the rest
            // unset and is only logged.
            Os.setenv("HOME", userDir.getAbsolutePath(), true);
            Os.setenv("XDG_DATA_HOME", userDir.getAbsolutePath(), true);
            Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), true);
            Os.setenv("REX_APP_FOLDER", userDir.getAbsolutePath(), true);
        } catch (Exception e) {
            Log.e(TAG, "Could not set the runtime environment", e);
        }

        Log.i(TAG, "Game data root: " + gameRoot.getAbsolutePath());
        // Everything native code reads from the environment or from the arguments is ready before
        // this call. addTouchOverlay comes after it because it needs mLayout, which SDLActivity
        // creates here.
        super.onCreate(savedInstanceState);
        // Fetched after the layout exists. onResume registers the device listener only when
        // controls is also set.
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        addTouchOverlay();

        // Register this activity with the native side so shader-build notices
        // can be shown as Toasts.
        try {
            // An UnsatisfiedLinkError is only logged, so the game still runs without shader
            // notices.
            rex_sdl_register_shader_toast_activity();
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "[shader-toast] native bridge unavailable", e);
        }
    }

    // True from onCreate until onDestroy.
    static volatile boolean gameRunning;

    @Override
    protected void onDestroy() {
        // Cleared first; then the native side is told to drop this activity before SDL tears down
        // in super.onDestroy.
        gameRunning = false;
        try {
            rex_sdl_unregister_shader_toast_activity();
        } catch (UnsatisfiedLinkError ignored) {
        }
        super.onDestroy();
    }

    /**
     * Records selected driver variables from the process environment, then appends any loaded
     * overrides, one KEY=value per line, to driver.env in filesDir.
     */
    private void captureDriverEnvironment(File filesDir, Map<String, String> overrides) {
        String[] keys = {
                "TU_DEBUG",
                "MESA_SHADER_CACHE_DIR",
                "MESA_SHADER_CACHE_DISABLE",
                "MESA_SHADER_CACHE_MAX_SIZE",
                "MESA_GL_VERSION_OVERRIDE",
                "MESA_GLES_VERSION_OVERRIDE",
                "VK_LOADER_DRIVERS_SELECT",
                "VK_ICD_FILENAMES",
                "LD_LIBRARY_PATH",
                "LD_PRELOAD",
        };
        StringBuilder sb = new StringBuilder();
        // Only variables present in the environment are written; unset keys produce no line at
        // all.
        for (String key : keys) {
            String value = System.getenv(key);
            if (value == null) continue;
            // Backslashes are escaped first so the backslashes added for \n and \r are not
            // doubled. A value holding a backslash and a newline becomes four characters with no
            // line break.
            String escaped = value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
            sb.append(key).append('=').append(escaped).append('\n');
            Log.i(TAG, "[driver-env] " + key + "=" + escaped);
        }
        // An override is added only when no earlier line contains KEY=, so a live variable wins:
        // with TU_DEBUG set in both, the environment value is kept. Override values are written
        // without escaping.
        if (overrides != null) {
            for (Map.Entry<String, String> e : overrides.entrySet()) {
                if (sb.indexOf(e.getKey() + "=") == -1) {
                    sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                }
            }
        }
        // filesDir is the user home here, so this overwrites the driver.env that DriverEnvLoader
        // read at startup.
        File out = new File(filesDir, "driver.env");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // getBytes with no argument uses the platform default charset.
            fos.write(sb.toString().getBytes());
        } catch (Exception e) {
            Log.w(TAG, "Could not write driver.env", e);
        }
    }

    /**
     * Returns the folder holding a Turnip library to use, or null to keep the stock Vulkan driver.
     */
    private File prepareTurnip(File home) {
        // The extracted library lives in internal storage. An existing file there is returned
        // without being checked again, which is why the failure paths delete it.
        File dir = new File(getFilesDir(), "drivers/turnip");
        File lib = new File(dir, TURNIP_LIB);
        if (lib.isFile()) return dir;

        // The archive is expected in the external home's drivers folder; without it nothing is
        // extracted.
        File archive = new File(new File(home, "drivers"), TURNIP_ZIP);
        if (!archive.isFile()) {
            Log.i(TAG, "No Turnip package; using the stock Vulkan driver");
            return null;
        }
        // mkdirs is false for a folder that already exists, hence the isDirectory fallback before
        // giving up.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            Log.w(TAG, "Could not create " + dir);
            return null;
        }

        try (ZipFile zip = new ZipFile(archive)) {
            // Only an entry named exactly TURNIP_LIB at the archive root is found; a copy inside a
            // subfolder is not.
            ZipEntry entry = zip.getEntry(TURNIP_LIB);
            if (entry == null) {
                Log.e(TAG, TURNIP_ZIP + " has no " + TURNIP_LIB);
                return null;
            }
            try (InputStream in = zip.getInputStream(entry);
                 FileOutputStream out = new FileOutputStream(lib)) {
                // Copies in 1 MiB chunks until read returns -1 at the end of the entry.
                byte[] buffer = new byte[1024 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
            Log.i(TAG, "Turnip driver installed at " + lib);
            // Anything that is not an ARM64 ELF is removed; the stock driver is used.
            if (!isUsableVulkanDriver(lib)) {
                Log.e(TAG, "Turnip driver rejected (not an ARM64 Vulkan driver); using stock");
                lib.delete();
                return null;
            }
            return dir;
        } catch (Exception e) {
            Log.e(TAG, "Could not import " + TURNIP_ZIP, e);
            lib.delete();
            return null;
        }
    }

    // 64-bit little-endian ELF with e_machine EM_AARCH64 (183).
    private static boolean isUsableVulkanDriver(File lib) {
        // Reads the 64-byte ELF64 header; shorter files fail. Bytes 0-3 are the magic, byte 4 = 2
        // marks 64-bit, byte 5 = 1 marks little-endian, and bytes 18-19 hold e_machine in
        // little-endian order, so 0xB7 followed by 0x00 gives 183.
        try (RandomAccessFile file = new RandomAccessFile(lib, "r")) {
            if (file.length() < 64) return false;
            byte[] h = new byte[64];
            file.readFully(h);
            return h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
                    && h[4] == 2 && h[5] == 1
                    && ((h[18] & 0xff) | ((h[19] & 0xff) << 8)) == 183;
        } catch (Exception e) {
            // Any read error counts as not usable.
            return false;
        }
    }

    @Override
    protected String[] getArguments() {
        // Builds the native command line from state prepared in onCreate; it must not run before
        // gameRoot and turnipDir are set.
        List<String> args = new ArrayList<>();
        args.add("--game_data_root=" + gameRoot.getAbsolutePath());
        args.add("--gpu_plugin=xenos");
        // Don't require optional Vulkan features that Android drivers may lack.
        args.add("--no-vulkan_require_geometry_shader");
        args.add("--no-vulkan_require_fill_mode_non_solid");
        // The driver flags are added only when prepareTurnip kept a library; without them native
        // code uses the stock driver.
        if (turnipDir != null) {
            args.add("--android_native_lib_dir=" + getApplicationInfo().nativeLibraryDir);
            args.add("--android_gpu_driver_dir=" + turnipDir.getAbsolutePath() + "/");
            args.add("--android_gpu_driver_name=" + TURNIP_LIB);
            args.add("--android_tmp_dir=" + getCacheDir().getAbsolutePath());
        }
        // Debug logging, flushed at an interval of 1.
        args.add("--log_level=debug");
        args.add("--log_flush_interval=1");
        // Skip the startup movies.
        args.add("--cl=-nostartupmovies");
        return args.toArray(new String[0]);
    }

    @Override
    protected void onResume() {
        // Device listening and the gamepad scan need both controls and inputManager. The scan also
        // catches pads connected or removed while paused.
        super.onResume();
        if (controls != null) {
            controls.onHostResume();
            if (inputManager != null) {
                inputManager.registerInputDeviceListener(this, null);
                refreshGamepads();
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregistered first so no device callback runs while paused. Editing is then ended and
        // held buttons are released, so nothing stays pressed on resume.
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        if (controls != null && controls.isEditing()) controls.setEditing(false);
        releaseTouchState();
        super.onPause();
    }

    // ---- physical gamepad detection ----

    private InputManager inputManager;
    private boolean gamepadActive;

    /**
     * Virtual devices never count. Each source constant includes class bits, so the masks are
     * compared whole; a keyboard shares only the button class bits and does not match.
     */
    private static boolean isGamepad(InputDevice dev) {
        if (dev == null || dev.isVirtual()) return false;
        int s = dev.getSources();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Scans every input device and stops at the first gamepad. gamepadActive, the controls and the
     * HOME button all follow the result.
     */
    private void refreshGamepads() {
        if (controls == null || inputManager == null) return;
        boolean any = false;
        for (int id : inputManager.getInputDeviceIds()) {
            if (isGamepad(inputManager.getInputDevice(id))) { any = true; break; }
        }
        gamepadActive = any;
        if (any) controls.onGamepadActive(); else controls.onGamepadGone();
        updateHomeButtonVisibility();
    }

    private void updateHomeButtonVisibility() {
        if (homeButton != null) {
            boolean editing = controls != null && controls.isEditing();
            // HOME is GONE while editing, or while a gamepad is active with hideWithGamepad set;
            // otherwise it is VISIBLE.
            boolean hide = gamepadActive && controls != null && controls.hideWithGamepad;
            homeButton.setVisibility(editing || hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * All three device callbacks rescan, so removing the last pad is the only way gamepadActive
     * returns to false.
     */
    @Override
    public void onInputDeviceAdded(int id) { refreshGamepads(); }

    @Override
    public void onInputDeviceRemoved(int id) { refreshGamepads(); }

    @Override
    public void onInputDeviceChanged(int id) { refreshGamepads(); }

    // Input from a physical gamepad marks it as active. MODE and BACK toggle the
    // config overlay; Enter and D-pad center are routed as the START button.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any event from a gamepad sets gamepadActive directly; only a device rescan clears it
        // again.
        InputDevice dev = event.getDevice();
        if (controls != null && isGamepad(dev)) {
            gamepadActive = true;
            controls.onGamepadActive();
            updateHomeButtonVisibility();
        }
        int code = event.getKeyCode();
        // MODE and BACK are consumed on both down and up, so BACK never reaches the default
        // handler and never closes the activity. Only the first down, with repeat count 0, toggles
        // the overlay, so holding the key does not flicker it.
        if (code == KeyEvent.KEYCODE_BUTTON_MODE
                || code == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                toggleConfigOverlay();
            }
            return true;
        }
        // Tell the native side about fresh key presses.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) rex_sdl_note_input_event();
        // Other keys go on to SDL. Enter, keypad Enter and D-pad center are consumed here and
        // never reach SDL as keys.
        if (code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER
                && code != KeyEvent.KEYCODE_DPAD_CENTER) {
            return super.dispatchKeyEvent(event);
        }
        int action = event.getAction();
        Log.i(TAG, "BTN key code=" + code
                + " action=" + action
                + " event=" + event.getEventTime() + " uptime=" + SystemClock.uptimeMillis());
        if (action == KeyEvent.ACTION_DOWN) {
            // The same START mask the START hotspot uses; key up clears it.
            setTouchButton(TouchControlsView.START, true, "key", event.getEventTime());
        } else if (action == KeyEvent.ACTION_UP) {
            setTouchButton(TouchControlsView.START, false, "key", event.getEventTime());
        }
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Marks a gamepad as active the same way as for keys, but the motion event always goes on
        // to SDL.
        InputDevice dev = event.getDevice();
        if (controls != null && isGamepad(dev)) {
            gamepadActive = true;
            controls.onGamepadActive();
            updateHomeButtonVisibility();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // ---- edit mode / overlay UI ----

    @Override
    public void onEditModeChanged(boolean editing) {
        // The toolbar shows only while editing. The hotspots are hidden then, because they were
        // added above the controls view and would take touches in their areas.
        if (toolbar != null) toolbar.setVisibility(editing ? View.VISIBLE : View.GONE);
        updateHomeButtonVisibility();
        int v = editing ? View.GONE : View.VISIBLE;
        if (legacyA != null) legacyA.setVisibility(v);
        if (legacyStart != null) legacyStart.setVisibility(v);
    }

    /**
     * Builds the rounded edit panel: a hint line and a row of buttons whose lambdas use controls,
     * so it is only built once controls exists.
     */
    private LinearLayout buildToolbar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.setPadding(dp(10), dp(6), dp(10), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6121A22);
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), 0x55FFFFFF);
        bar.setBackground(bg);

        TextView hint = new TextView(this);
        hint.setText("Tap a control to select it \u00b7 drag to move \u00b7 pinch to resize");
        hint.setTextColor(0xCCFFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setGravity(Gravity.CENTER);
        bar.addView(hint);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 0.89285713 is 1 / 1.12, so one Size - undoes one Size +: 1.12 × 0.89285713 ≈ 1.0.
        row.addView(toolButton("Size -", v -> controls.resizeSelected(0.89285713f)));
        row.addView(toolButton("Size +", v -> controls.resizeSelected(1.12f)));
        row.addView(toolButton("Show / hide", v -> controls.toggleSelectedVisible()));
        row.addView(toolButton("Settings", v -> showSettings()));
        row.addView(toolButton("Reset", v -> confirmReset()));
        Button done = toolButton("Done", v -> controls.setEditing(false));
        ((GradientDrawable) done.getBackground()).setColor(0xFFE07B00);
        row.addView(done);
        bar.addView(row);
        return bar;
    }

    /**
     * Minimum heights are zeroed so the padding alone sets the button height.
     */
    private Button toolButton(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF2A3440);
        bg.setCornerRadius(dp(10));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(6), dp(4), 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(click);
        return b;
    }

    private void confirmReset() {
        // Only the positive button resets the layout; Cancel just closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Reset controls")
                .setMessage("Reset the size and position of every control to the originals?")
                .setPositiveButton("Reset", (d, w) -> controls.resetLayout())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Each widget writes straight into the fields of controls as it changes, and opacity redraws
     * at once. The layout is saved, and HOME visibility rechecked, when the dialog closes by Close
     * or by any other dismissal.
     */
    private void showSettings() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(8), dp(20), dp(8));

        col.addView(toggle("Vibrate on press", controls.haptics, b -> controls.haptics = b));
        col.addView(toggle("Hide controls when using a gamepad", controls.hideWithGamepad,
                b -> controls.hideWithGamepad = b));
        // Opacity 0.8 shows as 80. The slider spans 15 to 100, so from here opacity never drops
        // below 0.15.
        col.addView(slider("Control opacity", 15, 100, Math.round(controls.opacity * 100), v -> {
            controls.opacity = v / 100f; controls.invalidate(); }));

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Control settings")
                .setView(col)
                .setPositiveButton("Close", (d, w) -> { controls.save(); updateHomeButtonVisibility(); })
                .setOnDismissListener(d -> { controls.save(); updateHomeButtonVisibility(); })
                .show();
    }

    private interface OnToggle { void set(boolean on); }

    /**
     * Returns a Switch set to value that reports each change through cb.
     */
    private View toggle(String label, boolean value, OnToggle cb) {
        Switch sw = new Switch(this);
        sw.setText(label);
        sw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sw.setChecked(value);
        sw.setPadding(0, dp(8), 0, dp(8));
        sw.setOnCheckedChangeListener((b, on) -> cb.set(on));
        return sw;
    }

    private interface OnValue { void set(int v); }

    /**
     * SeekBar starts at zero, so the range is shifted by min. With min 15, max 100 and value 80,
     * the bar's max is 85 and progress is 65, and progress p reports min + p. A value outside the
     * range is clamped on the bar, but the first label still shows the raw value.
     */
    private View slider(String label, int min, int max, int value, OnValue cb) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, dp(8), 0, dp(4));
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        wrap.addView(t);
        SeekBar bar = new SeekBar(this);
        bar.setMax(max - min);
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        t.setText(label + ": " + value + " %");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                t.setText(label + ": " + (min + p) + " %");
                cb.set(min + p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        wrap.addView(bar);
        return wrap;
    }

    // ---- overlay construction ----

    private void addTouchOverlay() {
        // Without the SDL layout no overlay is built and controls stays null; the touch paths then
        // write the native pad directly.
        if (mLayout == null) return;

        // Added after the SDL surface, so it draws and takes touches above it; MATCH_PARENT covers
        // the whole layout.
        controls = new TouchControlsView(this);
        controls.setHost(this);
        mLayout.addView(controls, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        toolbar = buildToolbar();
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tlp.setMargins(0, 0, 0, dp(12));
        // Starts hidden; onEditModeChanged shows it while editing.
        toolbar.setVisibility(View.GONE);
        mLayout.addView(toolbar, tlp);

        // "HOME" toggles the config overlay. It hides in edit mode and, when
        // hideWithGamepad is set, while a gamepad is in use.
        homeButton = new Button(this);
        homeButton.setText("HOME");
        homeButton.setAllCaps(true);
        homeButton.setTextColor(0xCCFFFFFF);
        homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        homeButton.setMinHeight(0);
        homeButton.setMinimumHeight(0);
        homeButton.setMinWidth(0);
        homeButton.setMinimumWidth(0);
        homeButton.setPadding(dp(14), dp(6), dp(14), dp(6));
        GradientDrawable hb = new GradientDrawable();
        hb.setColor(0x88121A22);
        hb.setCornerRadius(dp(14));
        hb.setStroke(dp(1), 0x55FFFFFF);
        homeButton.setBackground(hb);
        homeButton.setOnClickListener(v -> toggleConfigOverlay());
        RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        hlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hlp.setMargins(0, 0, 0, dp(10));
        // HOME and the toolbar share the bottom-centre slot but never show together, because HOME
        // hides while editing.
        mLayout.addView(homeButton, hlp);

        // Invisible START and A hotspots at the bottom start corner; they are
        // hidden in edit mode.
        legacyStart = touchHotspot("START", TouchControlsView.START,
                dp(64), dp(72), dp(24), dp(24));
        legacyA = touchHotspot("A", TouchControlsView.A, dp(72), dp(72), dp(160), dp(24));
    }

    private View touchHotspot(String label, int mask, int w, int h, int left, int bottom) {
        // Builds a transparent, non-focusable view at the bottom-start corner with the given size
        // and margins.
        View v = new View(this);
        v.setBackgroundColor(0);
        v.setClickable(true);
        v.setFocusable(false);
        v.setContentDescription(label);
        v.setOnTouchListener((view, e) -> {
            Log.i(TAG, "BTN hotspot label=" + label
                    + " action=" + e.getAction()
                    + " rawX=" + e.getRawX() + " rawY=" + e.getRawY()
                    + " x=" + e.getX() + " y=" + e.getY()
                    + " event=" + e.getEventTime() + " uptime=" + SystemClock.uptimeMillis());
            // DOWN presses, and UP or CANCEL releases. Moves are ignored, so a finger that slides
            // off keeps the button held until it lifts.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setTouchButton(mask, true, "hotspot", e.getEventTime());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setTouchButton(mask, false, "hotspot", e.getEventTime());
                    break;
            }
            // Every event is consumed, so touches in the hotspot never reach the views below.
            return true;
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.setMargins(left, 0, 0, bottom);
        mLayout.addView(v, lp);
        return v;
    }

    /**
     * Holds the bits pressed by keys and hotspots; it is changed only inside synchronized (this).
     */
    private volatile int touchButtons;

    /**
     * Sets or clears mask bits and forwards the whole mask, not just the change. With A held
     * (0x1000), pressing START gives 0x1010, and releasing START returns it to 0x1000.
     */
    private void setTouchButton(int mask, boolean down, String source, long eventTime) {
        Log.i(TAG, "BTN source=" + source
                + " mask=0x" + Integer.toHexString(mask)
                + " down=" + (down ? 1 : 0)
                + " uptime=" + SystemClock.uptimeMillis()
                + " event=" + eventTime);
        int pressed;
        synchronized (this) {
            if (down) touchButtons |= mask; else touchButtons &= ~mask;
            // The copy is taken inside the lock, so the value forwarded is the one this update
            // produced.
            pressed = touchButtons;
        }
        // With no controls view, the native pad gets just these buttons, with sticks and triggers
        // at zero.
        if (controls != null) {
            controls.setExternalButtons(pressed);
        } else {
            rex_sdl_set_touch_gamepad_state((short) pressed, (short) 0, (short) 0, (short) 0,
                    (short) 0, (byte) 0, (byte) 0);
        }
    }

    private void releaseTouchState() {
        int pressed = 0;
        // Reads and clears the mask in one locked step, so a press arriving in between cannot be
        // lost half-way.
        synchronized (this) {
            pressed = touchButtons;
            touchButtons = 0;
        }
        // The controls view releases its own state; without it, clear the
        // native pad if any button was held.
        if (controls != null) {
            controls.onHostPause();
        } else if (pressed != 0) {
            rex_sdl_set_touch_gamepad_state((short) 0, (short) 0, (short) 0, (short) 0,
                    (short) 0, (byte) 0, (byte) 0);
        }
    }

    // Called from native code; shows the text as a Toast on the UI thread
    // unless the activity is going away.
    public void showShaderToast(String text) {
        // May be called off the UI thread. The checks run before posting, and the Toast is built
        // on the UI thread.
        if (text == null || text.isEmpty() || isFinishing() || isDestroyed()) return;
        runOnUiThread(() -> {
            try {
                Toast.makeText(
                        GalradorActivity.this, text,
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // A failure to show the Toast is only logged.
                Log.w(TAG, "[shader-toast] could not show toast", e);
            }
        });
    }

    private native void rex_sdl_register_shader_toast_activity();
    private native void rex_sdl_unregister_shader_toast_activity();
    private static native void rex_sdl_set_touch_gamepad_state(short buttons,
            short leftX, short leftY, short rightX, short rightY,
            byte leftTrigger, byte rightTrigger);
    private static native void rex_sdl_note_input_event();

    // -------- config overlay dialog --------

    private void toggleConfigOverlay() {
        // A second toggle while the dialog shows closes it instead of opening another.
        if (configDialog != null && configDialog.isShowing()) {
            configDialog.dismiss();
            configDialog = null;
            return;
        }
        // Release held touch buttons before the dialog opens.
        releaseTouchState();
        configDialog = ConfigOverlayDialog.show(this, homeDir, true,
                new ConfigOverlayDialog.InGameActions() {
                    @Override public void onEditTouchLayout() {
                        if (controls != null) controls.setEditing(true);
                    }
                    @Override public void onControlSettings() { showSettings(); }
                    @Override public void onRestartApp() { restartApp(); }
                },
                new ConfigOverlayDialog.DriverActions() {
                    // The chosen file comes back in onActivityResult under REQ_PICK_TURNIP.
                    @Override public void onPickTurnipZip() {
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        startActivityForResult(i, REQ_PICK_TURNIP);
                    }
                    @Override public void onRemoveTurnip() {
                        // Works on getFilesDir(), the root prepareTurnip installs under. The
                        // restart prompt exists because the driver choice reaches native code only
                        // through getArguments at startup.
                        TurnipDriverManager.remove(getFilesDir());
                        ConfigOverlayDialog.promptRestart(
                                GalradorActivity.this, "Stock Driver Selected",
                                "Custom Turnip driver removed. Restart now to use the stock "
                                        + "Vulkan driver?",
                                () -> restartApp());
                    }
                },
                new ConfigOverlayDialog.SaveActions() {
                    @Override public void onExportSaves() {
                        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("application/zip");
                        // The file name is only a suggestion; the user picks the final name in the
                        // document picker.
                        i.putExtra(Intent.EXTRA_TITLE, SaveDataManager.defaultBackupFilename());
                        startActivityForResult(i, REQ_EXPORT_SAVES);
                    }
                    @Override public void onImportSaves() {
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        startActivityForResult(i, REQ_IMPORT_SAVES);
                    }
                },
                () -> configDialog = null);
    }


    /**
     * Starts the launcher in a fresh task, then ends the process with System.exit. The next start
     * runs onCreate again, rebuilds driver.env and the environment, and loads the native libraries
     * anew.
     */
    private void restartApp() {
        Intent i = new Intent(this, LauncherActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without a URI are ignored for every request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_PICK_TURNIP) {
            // A null stream from the resolver is turned into an exception so the same error dialog
            // reports it.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("Could not open selected .zip");
                String installed = TurnipDriverManager.installFromZip(in, getFilesDir());
                Log.i(TAG, "Installed custom Turnip driver from picker: " + installed);
                ConfigOverlayDialog.promptRestart(
                        this, "Turnip Driver Installed",
                        "Installed " + installed + ". Restart the game now to apply "
                                + "the new Vulkan driver?",
                        this::restartApp);
            } catch (Exception e) {
                Log.e(TAG, "Custom Turnip driver install failed", e);
                // Shows the exception message, or the class name when the message is null.
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Driver Install Failed")
                        .setMessage(e.getMessage() != null
                                ? e.getMessage() : e.getClass().getSimpleName())
                        .setPositiveButton("OK", null)
                        .show();
            }
            return;
        }
        if (requestCode == REQ_EXPORT_SAVES) {
            // The export target is a document the user created, opened through the content
            // resolver rather than as a file path.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("Could not open destination file");
                // Reads saves from homeDir, the same user home used as HOME for the game.
                int exported = SaveDataManager.exportToZip(homeDir, out);
                Log.i(TAG, "Exported " + exported + " save file(s)");
                Toast.makeText(this, "Exported " + exported + " save file(s).",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e(TAG, "Save data export failed", e);
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Save Export Failed")
                        .setMessage(e.getMessage() != null
                                ? e.getMessage() : e.getClass().getSimpleName())
                        .setPositiveButton("OK", null)
                        .show();
            }
            return;
        }
        if (requestCode == REQ_IMPORT_SAVES) {
            // Imported saves only take effect after a restart, hence the prompt below.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("Could not open selected .zip");
                // Writes into homeDir, the folder the game uses as HOME.
                int imported = SaveDataManager.importFromZip(in, homeDir);
                Log.i(TAG, "Imported " + imported + " save file(s)");
                ConfigOverlayDialog.promptRestart(
                        this,
                        "Save Data Imported",
                        "Imported " + imported + " save file(s). Restart the game now "
                                + "to load the imported saves?",
                        this::restartApp);
            } catch (Exception e) {
                Log.e(TAG, "Save data import failed", e);
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Save Import Failed")
                        .setMessage(e.getMessage() != null
                                ? e.getMessage() : e.getClass().getSimpleName())
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(10) = 27.5 + 0.5,
     * which truncates to 28.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
