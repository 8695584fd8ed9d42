/*
 * Reads a driver.env file of KEY=VALUE lines from a home directory and sets each entry whose key
 * is in a fixed allow-list as a process environment variable through Os.setenv, overwriting any
 * existing value. Entries that succeed are kept in applied; refused or failed ones go into
 * rejected and are logged together after the loop. Both collections persist across calls on one
 * instance.
 */
package com.galrador.recomp;

import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads {@code driver.env} from the home directory and applies any allowed
 * environment variables via {@link Os#setenv}.
 */
final class DriverEnvLoader {
    private static final String TAG = "Galrador";
    private static final String FILE_NAME = "driver.env";

    // Only these variables may be set from the file.
    private static final Set<String> ALLOWED_KEYS = new HashSet<>(Arrays.asList(
            "TU_DEBUG",
            "MESA_SHADER_CACHE_DISABLE",
            "MESA_SHADER_CACHE_MAX_SIZE",
            "MESA_SHADER_CACHE_DIR",
            "FD_MESA_DEBUG"
    ));

    /**
     * A key that appears twice keeps its later value, both here and in the environment.
     */
    private final Map<String, String> applied = new HashMap<>();
    private final List<String> rejected = new ArrayList<>();

    /**
     * Loads the file, if present, and applies allowed entries.
     *
     * @return true if the file existed and at least one entry was applied.
     */
    boolean load(File homeDir) {
        File file = new File(homeDir, FILE_NAME);
        if (!file.isFile()) return false;

        String text;
        // Any read failure, not only an IOException, is logged and reported as nothing applied.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) sb.append(line).append('\n');
            text = sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "[driver-env] could not read " + file, e);
            return false;
        }

        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            // Lines with no = or with = as their first character are logged and skipped.
            if (eq <= 0) {
                Log.w(TAG, "[driver-env] malformed line skipped: " + line);
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // Strips one pair of matching outer double or single quotes, the same rule as
            // ConfigStore.unquote.
            if (value.length() >= 2
                    && ((value.startsWith("\"") && value.endsWith("\""))
                    || (value.startsWith("'") && value.endsWith("'")))) {
                value = value.substring(1, value.length() - 1);
            }
            // Keys outside the allow-list, and values that are empty after unquoting such as
            // KEY="", are recorded as rejected and never reach setenv.
            if (!ALLOWED_KEYS.contains(key) || value.isEmpty()) {
                rejected.add(key + " (not allowed or empty)");
                continue;
            }
            try {
                Os.setenv(key, value, true);
            } catch (Exception e) {
                Log.w(TAG, "[driver-env] setenv failed for " + key, e);
                rejected.add(key + " (setenv failed)");
                continue;
            }
            applied.put(key, value);
            Log.i(TAG, "[driver-env] applied " + key + "=" + value);
        }
        for (String r : rejected) Log.w(TAG, "[driver-env] rejected " + r);
        // True only if applied holds at least one entry, so a file whose entries were all rejected
        // yields false.
        return !applied.isEmpty();
    }

    /** Keys and values set from the file. */
    Map<String, String> applied() { return applied; }
}
