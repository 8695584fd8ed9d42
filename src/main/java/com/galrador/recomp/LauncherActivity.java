/*
 * The app's entry. Shows whether the game is installed in home/game and offers Play, an install
 * from a disc image chosen in the document picker, and the config overlay outside the game. An
 * install runs off the UI thread: inspect checks the shipped version of default.xex, then
 * installPlan checks the free space, extracts into a staging folder with progress and a Cancel,
 * and swaps the staging folder in as the game folder.
 */
package com.galrador.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LauncherActivity extends Activity {

    private static final String TAG = "Galrador";
    private static final int REQ_PICK_IMAGE = 1001;
    /** Room kept free beyond the game's own bytes, as in checkFreeSpace's example. */
    private static final long RESERVE_BYTES = 1024L * 1024L * 1024L;

    private File home;
    private File gameDir;
    private File userHome;
    private TextView status;
    private Button play;
    private Button install;
    private ProgressBar progress;
    private TextView progressText;
    private Button cancel;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same folders GalradorActivity uses.
        home = getExternalFilesDir(null);
        if (home == null) home = getFilesDir();
        gameDir = new File(home, "game");
        userHome = new File(home, "home");

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView title = new TextView(this);
        title.setText("Galrador");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        col.addView(title);
        status = new TextView(this);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        col.addView(status);

        play = button(col, "Play", v -> startActivity(new Intent(this, GalradorActivity.class)));
        install = button(col, "Install from disc image", v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, REQ_PICK_IMAGE);
        });
        button(col, "Settings",
                v -> ConfigOverlayDialog.show(this, userHome, false, null, null, null, null));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        col.addView(progress);
        progressText = new TextView(this);
        col.addView(progressText);
        cancel = button(col, "Cancel", v -> cancelled.set(true));
        setContentView(col);
        setInstalling(false);
    }

    private Button button(LinearLayout col, String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(click);
        col.addView(b);
        return b;
    }

    /**
     * Shows the progress views only while an install runs, and enables Play only while the game
     * is installed and no install runs.
     */
    private void setInstalling(boolean value) {
        boolean ready = XdvdfsExtractor.isGameInstalled(gameDir);
        if (!value) status.setText(ready ? "Game installed." : "Game not installed.");
        play.setEnabled(ready && !value);
        install.setEnabled(!value);
        int v = value ? View.VISIBLE : View.GONE;
        progress.setVisibility(v);
        progressText.setVisibility(v);
        cancel.setVisibility(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_IMAGE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        cancelled.set(false);
        progress.setProgress(0);
        progressText.setText("");
        status.setText("Checking the disc image\u2026");
        setInstalling(true);
        new Thread(() -> {
            try {
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) throw new IllegalStateException("Could not open selected image");
                try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                     FileChannel channel = in.getChannel()) {
                    installPlan(channel, XdvdfsExtractor.inspect(channel,
                            XdvdfsExtractor.EXPECTED_XEX_SHA256));
                }
            } catch (Exception e) {
                failed(e);
            }
        }, "galrador-install").start();
    }

    /**
     * The install steps after the version check: free space, extraction into a staging folder
     * beside the game folder, and the swap into place. Runs on the install thread; a failure
     * deletes the staging folder.
     */
    void installPlan(FileChannel channel, XdvdfsExtractor.ExtractionPlan plan) {
        File staging = new File(home, "game.staging");
        try {
            XdvdfsExtractor.checkFreeSpace(home.getUsableSpace(), plan.totalBytes, RESERVE_BYTES);
            XdvdfsExtractor.deleteRecursive(staging);
            runOnUiThread(() -> status.setText("Installing\u2026"));
            XdvdfsExtractor.extract(channel, plan, staging, cancelled,
                    (bytes, totalBytes, files, totalFiles, path) -> runOnUiThread(() -> {
                        progress.setProgress(totalBytes > 0 ? (int) (bytes * 100 / totalBytes) : 100);
                        progressText.setText(String.format(Locale.US, "%d / %d files, %d / %d MB",
                                files, totalFiles, bytes >> 20, totalBytes >> 20));
                    }));
            XdvdfsExtractor.finalizeInstall(home, staging, gameDir, plan.xexSha256);
            Log.i(TAG, "Game installed at " + gameDir);
            runOnUiThread(() -> setInstalling(false));
        } catch (XdvdfsExtractor.CancelledException e) {
            XdvdfsExtractor.deleteRecursive(staging);
            runOnUiThread(() -> {
                setInstalling(false);
                status.setText("Install cancelled.");
            });
        } catch (Exception e) {
            XdvdfsExtractor.deleteRecursive(staging);
            failed(e);
        }
    }

    private void failed(Exception e) {
        Log.e(TAG, "Game install failed", e);
        runOnUiThread(() -> {
            setInstalling(false);
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Install Failed")
                    .setMessage(e.getMessage() != null
                            ? e.getMessage() : e.getClass().getSimpleName())
                    .setPositiveButton("OK", null)
                    .show();
        });
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
