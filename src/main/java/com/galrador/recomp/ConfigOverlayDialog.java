/*
 * The config overlay. It edits galrador.toml in the user home through ConfigStore: a preset, the
 * audio latency mode, the readback resolve mode and a switch for each boolean setting, written by
 * Save. In game it also offers the touch layout editor, control settings and a restart, the Vulkan
 * driver choice and save data export and import; a section whose actions are null is left out, as
 * from the launcher. Every action button closes the overlay before it runs.
 */
package com.galrador.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; each call to show builds a new overlay around its own ConfigStore, so
 * two overlays never share unsaved edits.
 */
public final class ConfigOverlayDialog {

    /**
     * Callbacks for the in-game section. show adds their three buttons only when inGame is true
     * and this is non-null, and save also uses onRestartApp for its restart prompt.
     */
    interface InGameActions {
        void onEditTouchLayout();
        void onControlSettings();
        void onRestartApp();
    }

    /**
     * Callbacks for the driver section. The button for onRemoveTurnip appears only while
     * TurnipDriverManager reports a custom driver in the app's files folder.
     */
    interface DriverActions {
        void onPickTurnipZip();
        void onRemoveTurnip();
    }

    interface SaveActions {
        void onExportSaves();
        void onImportSaves();
    }

    /**
     * Small functional interfaces through which toggle and choice read and write one ConfigStore
     * field each, so every widget stays bound to a single setting.
     */
    private interface Getter { boolean get(); }
    private interface OnToggle { void set(boolean on); }
    private interface Current { String get(); }
    private interface OnChoice { void set(String value); }

    private ConfigOverlayDialog() {
    }

    /**
     * Shows the overlay and returns it. onDismiss, when given, runs however the overlay closes.
     */
    static AlertDialog show(Activity activity, File homeDir, boolean inGame,
            InGameActions inGameActions, DriverActions driverActions, SaveActions saveActions,
            Runnable onDismiss) {
        // Loaded once per overlay. The widgets edit this in-memory object, and only Save hands it
        // to save, so Close leaves galrador.toml as it was.
        ConfigStore config = ConfigStore.load(homeDir);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8));
        // The column goes inside a ScrollView because the action buttons, choices and switches
        // together can be taller than the screen.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(col);
        // Save passes the in-game actions only when inGame is true, so save offers a restart in
        // game and shows a toast from the launcher.
        AlertDialog dialog = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Settings")
                .setView(scroll)
                .setPositiveButton("Save", (d, w) -> save(activity, homeDir, config,
                        inGame ? inGameActions : null))
                .setNegativeButton("Close", null)
                .create();
        // Set before any button exists, so closing through an action button, Save, Close or a tap
        // outside reaches onDismiss the same way.
        dialog.setOnDismissListener(d -> { if (onDismiss != null) onDismiss.run(); });

        // Both the flag and the callbacks are needed; the launcher passes false and nulls, which
        // leaves out all three buttons.
        if (inGame && inGameActions != null) {
            action(col, dialog, "Edit touch layout", inGameActions::onEditTouchLayout);
            action(col, dialog, "Control settings", inGameActions::onControlSettings);
            action(col, dialog, "Restart", inGameActions::onRestartApp);
        }
        if (driverActions != null) {
            // Read once when the overlay opens. The label and the Use stock driver button keep
            // this state until the overlay is shown again.
            boolean custom = TurnipDriverManager.isInstalled(activity.getFilesDir());
            col.addView(label(activity, custom ? "Vulkan driver: custom Turnip"
                    : "Vulkan driver: stock"));
            action(col, dialog, "Install Turnip driver (.zip)", driverActions::onPickTurnipZip);
            if (custom) action(col, dialog, "Use stock driver", driverActions::onRemoveTurnip);
        }
        if (saveActions != null) {
            action(col, dialog, "Export saves", saveActions::onExportSaves);
            action(col, dialog, "Import saves", saveActions::onImportSaves);
        }

        // Each refresher shows the store's current value in its widget; a preset or audio choice
        // runs them all. Setting a widget to the value it already shows calls no listener.
        List<Runnable> refresh = new ArrayList<>();
        // A row of preset buttons; the refresh list they use is filled by the choice and toggle
        // calls below, before any button can be clicked.
        col.addView(label(activity, "Preset"));
        LinearLayout presets = new LinearLayout(activity);
        for (String preset : new String[] {"performance", "balanced", "compatibility"}) {
            Button b = new Button(activity);
            b.setText(preset);
            b.setAllCaps(false);
            // Each button runs applyPreset and then every refresher, so all radio groups and
            // switches show what the preset set. For example, compatibility leaves readback
            // resolve on full and audio latency on safe.
            b.setOnClickListener(v -> {
                config.applyPreset(preset);
                for (Runnable r : refresh) r.run();
            });
            presets.addView(b);
        }
        col.addView(presets);
        // Changing audio latency also runs every refresher, so any other field that
        // setAudioLatencyMode changes shows in its widget at once.
        choice(col, refresh, "Audio latency", new String[] {"low", "balanced", "safe"},
                config::getAudioLatencyMode, mode -> {
                    config.setAudioLatencyMode(mode);
                    for (Runnable r : refresh) r.run();
                });
        // Readback resolve only writes its own field and refreshes nothing else, unlike the two
        // controls above.
        choice(col, refresh, "Readback resolve", new String[] {"none", "fast", "full"},
                () -> config.readbackResolve, mode -> config.readbackResolve = mode);
        // Each toggle binds one boolean field. The order of these calls is the order of the
        // switches on screen.
        toggle(col, refresh, "Swap red and blue on present", () -> config.rbSwap,
                b -> config.rbSwap = b);
        toggle(col, refresh, "Disable MSAA", () -> config.noMsaa, b -> config.noMsaa = b);
        toggle(col, refresh, "Compile shaders in the background", () -> config.asyncShaders,
                b -> config.asyncShaders = b);
        toggle(col, refresh, "Pin game threads to cores", () -> config.threadPlacement,
                b -> config.threadPlacement = b);
        toggle(col, refresh, "Skip the intro", () -> config.introSkip,
                b -> config.introSkip = b);
        toggle(col, refresh, "Skip the new game intro", () -> config.newGameIntroSkip,
                b -> config.newGameIntroSkip = b);
        toggle(col, refresh, "Performance baseline", () -> config.perfBaseline,
                b -> config.perfBaseline = b);
        toggle(col, refresh, "Resolve shortcut", () -> config.atalhoResolve,
                b -> config.atalhoResolve = b);
        toggle(col, refresh, "Android performance hints", () -> config.performanceHints,
                b -> config.performanceHints = b);
        toggle(col, refresh, "Align render targets to 16", () -> config.rtAlign16,
                b -> config.rtAlign16 = b);
        toggle(col, refresh, "RGBA16F shortcut", () -> config.atalhoRgba16f,
                b -> config.atalhoRgba16f = b);
        toggle(col, refresh, "Cache repeated constants", () -> config.constantDedupCache,
                b -> config.constantDedupCache = b);
        toggle(col, refresh, "Low-latency audio", () -> config.audioLowLatency,
                b -> config.audioLowLatency = b);
        // Shown only after every widget and refresher is in place. The dialog is returned so the
        // caller can close it later.
        dialog.show();
        return dialog;
    }

    /**
     * Shows the title and message with Restart, which runs onRestart, and Later, which only
     * closes.
     */
    static void promptRestart(Activity activity, String title, String message, Runnable onRestart) {
        // onRestart is called without a null check, so a caller must always pass one.
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Restart", (d, w) -> onRestart.run())
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * The game reads galrador.toml only at start, so in game a save offers a restart.
     */
    private static void save(Activity activity, File homeDir, ConfigStore config,
            InGameActions inGameActions) {
        // On a failed write the error dialog shows the exception's message, or its class name when
        // the message is null. The return skips the restart prompt, so the game is never restarted
        // onto settings that were not written.
        try {
            config.save(homeDir);
        } catch (IOException e) {
            new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Settings Not Saved")
                    .setMessage(e.getMessage() != null
                            ? e.getMessage() : e.getClass().getSimpleName())
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // Non-null only in game, as show passes it. From the launcher a toast is enough, since the
        // game reads the file when it starts later.
        if (inGameActions != null) {
            promptRestart(activity, "Settings Saved",
                    "The game reads these settings at start. Restart now to apply them?",
                    inGameActions::onRestartApp);
        } else {
            Toast.makeText(activity, "Settings saved.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Buttons are appended in call order, so the sections from show appear above the preset row
     * and the settings.
     */
    private static void action(LinearLayout col, AlertDialog dialog, String label, Runnable run) {
        Button b = new Button(col.getContext());
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> {
            dialog.dismiss();
            run.run();
        });
        col.addView(b);
    }

    /**
     * Reads the field once for the starting state and registers a refresher that reads it again.
     * After that, each flip of the switch writes straight into the field.
     */
    private static void toggle(LinearLayout col, List<Runnable> refresh, String label, Getter get,
            OnToggle set) {
        Switch sw = new Switch(col.getContext());
        sw.setText(label);
        sw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sw.setChecked(get.get());
        // Attached after the first setChecked, so setting the starting state writes nothing back
        // into the store.
        sw.setOnCheckedChangeListener((b, on) -> set.set(on));
        refresh.add(() -> sw.setChecked(get.get()));
        col.addView(sw);
    }

    private static void choice(LinearLayout col, List<Runnable> refresh, String label,
            String[] values, Current current, OnChoice set) {
        col.addView(label(col.getContext(), label));
        RadioGroup group = new RadioGroup(col.getContext());
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (String value : values) {
            RadioButton rb = new RadioButton(col.getContext());
            rb.setText(value);
            // RadioGroup.check and the findViewById in the listener both need a unique id;
            // generateViewId returns a new one on each call.
            rb.setId(View.generateViewId());
            group.addView(rb);
        }
        // Checks the button whose text equals the stored value. A stored value not in values
        // checks nothing, and the earlier selection stays.
        Runnable show = () -> {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(current.get())) group.check(group.getChildAt(i).getId());
            }
        };
        // Runs before the listener is attached, so the first selection does not call set.
        show.run();
        // Maps the checked id back to a value by the button's position. Buttons were added in the
        // order of values, so checking the third audio button gives index 2, "safe".
        group.setOnCheckedChangeListener((g, id) -> set.set(values[g.indexOfChild(g.findViewById(id))]));
        refresh.add(show);
        col.addView(group);
    }

    private static TextView label(Context context, String text) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // 8 dp above and 4 dp below, so each label sits closer to the widget it names than to the
        // one before it.
        t.setPadding(0, dp(context, 8), 0, dp(context, 4));
        return t;
    }

    private static int dp(Context context, int v) {
        // Converts dp to pixels, rounding to nearest: adding 0.5 before the int cast truncates. 3
        // dp at density 1.5 is 4.5, which becomes 5; 20 dp at density 2.0 is 40.
        return (int) (v * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
