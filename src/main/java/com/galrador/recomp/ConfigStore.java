/*
 * Holds a flat set of graphics, UE3 and audio settings as public fields, filled from a key = value
 * text file in a home directory and written back to it. load keeps every line of the file in
 * originalLines and feeds each key/value pair through applyParsed, so field defaults remain
 * wherever a key is absent or cannot be parsed. applyPreset and setAudioLatencyMode overwrite
 * groups of fields at once. save rebuilds the file from originalLines, rewriting managed keys in
 * place and appending missing ones, then writes a temporary file and swaps it in through
 * replaceFile. A store whose load hit a read error refuses to save, so the unreadable file is left
 * as it was.
 */
package com.galrador.recomp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads / writes {@code galrador.toml} in the given home directory.
 *
 * <p>The file is a minimal TOML with top-level keys only (no [section]):
 * <pre>
 * gpu_cor_presenta_rb_swap = true
 * gpu_sin_msaa = true
 * readback_resolve = "fast"
 * async_shader_compilation = false
 * vulkan_pipeline_creation_threads = -1
 * bl_thread_placement = false
 * # comentario opcional
 * </pre>
 */
public final class ConfigStore {

    /** Config file name. */
    public static final String FILE_NAME = "galrador.toml";

    // --- config keys ----------------------------------------------------
    public static final String KEY_RB_SWAP        = "gpu_cor_presenta_rb_swap";
    /**
     * Each key is the exact left-hand name that applyParsed matches and save writes. Renaming one
     * turns entries in existing files into unmanaged lines that are kept but no longer read.
     */
    public static final String KEY_NO_MSAA        = "gpu_sin_msaa";
    public static final String KEY_READBACK       = "readback_resolve";
    public static final String KEY_ASYNC_SHADERS  = "async_shader_compilation";
    public static final String KEY_PIPELINE_THREADS = "vulkan_pipeline_creation_threads";
    public static final String KEY_THREAD_PLACEMENT = "bl_thread_placement";
    public static final String KEY_INTRO_SKIP       = "bl_intro_skip";
    public static final String KEY_NEW_GAME_INTRO_SKIP = "bl_intro_frameskip";
    public static final String KEY_PERF_BASELINE     = "perf_baseline";
    public static final String KEY_ATALHO_RESOLVE  = "gpu_atalho_resolve";
    public static final String KEY_PERFORMANCE_HINTS = "android_performance_hints";
    public static final String KEY_RT_ALIGN_16    = "gpu_rt_align_16";
    public static final String KEY_ATALHO_RGBA16F = "gpu_atalho_rgba16f";
    public static final String KEY_DESCRIPTOR_MEMO_CAPACITY = "vulkan_descriptor_memo_capacity";
    public static final String KEY_CONSTANT_DEDUP_CACHE = "vulkan_constant_dedup_cache";
    public static final String KEY_UE3_DRAW_DISTANCE_SCALE = "bl_ue3_draw_distance_scale";
    public static final String KEY_UE3_DETAIL_MODE = "bl_ue3_detail_mode";
    public static final String KEY_UE3_DYNAMIC_SHADOWS = "bl_ue3_dynamic_shadows";
    public static final String KEY_UE3_POST_PROCESSING = "bl_ue3_post_processing";
    public static final String KEY_UE3_PARTICLE_LOD_BIAS = "bl_ue3_particle_lod_bias";
    public static final String KEY_AUDIO_MAXQFRAMES = "audio_maxqframes";
    public static final String KEY_AUDIO_BOMBA_COLA = "audio_sdl_bomba_cola";
    public static final String KEY_AUDIO_DEVICE_FRAMES = "audio_sdl_tramas_dispositivo";
    public static final String KEY_AUDIO_LOW_LATENCY = "audio_android_low_latency";
    public static final String KEY_AUDIO_GAIN_PCT = "audio_ganancia_pct";

    // --- defaults -------------------------------------------------------
    public boolean      rbSwap         = true;
    /**
     * These initial values are what a fresh instance, or a load with no file, yields. They differ
     * from every applyPreset branch: for example ue3DrawDistanceScale is 0 here against 80 for
     * balanced and 50 for performance, and noMsaa is true here against false for compatibility.
     */
    public boolean      noMsaa         = true;
    public String       readbackResolve = "fast";
    public boolean      asyncShaders   = false;
    public int          pipelineThreads = -1;
    public boolean      threadPlacement = false;
    public boolean      introSkip       = false;
    public boolean      newGameIntroSkip = false;
    public boolean      perfBaseline     = false;
    public boolean      atalhoResolve  = true;
    public boolean      performanceHints = false;
    public boolean      rtAlign16      = false;
    public boolean      atalhoRgba16f  = true;
    public int          descriptorMemoCapacity = 4096;
    public boolean      constantDedupCache = true;
    public int          ue3DrawDistanceScale = 0;
    public int          ue3DetailMode = -1;
    public int          ue3DynamicShadows = -1;
    public int          ue3PostProcessing = -1;
    public int          ue3ParticleLodBias = -1;
    /**
     * The three audio defaults equal the balanced triple 8, 12, 1024, so getAudioLatencyMode
     * reports balanced for an untouched store.
     */
    public int          audioMaxqframes = 8;
    public int          audioBombaCola = 12;
    public int          audioDeviceFrames = 1024;
    public boolean      audioLowLatency = true;
    public int          audioGainPct = 75;

    /** Lines of the file as loaded; unmanaged ones are preserved on save. */
    private final List<String> originalLines = new ArrayList<>();
    /** Why an existing file could not be read; save then leaves that file as it is. */
    private IOException loadError;

    /**
     * Returns a store with field defaults when dir holds no regular file of that name. Otherwise
     * each trimmed line is skipped if it is blank, a # comment, starts with [, or has its first =
     * missing or at position 0. The remaining lines are split at the first =, lose any inline
     * comment, and go to applyParsed. A key seen twice keeps its last value. On a read error no
     * line has been applied, so all defaults remain and the error is held for save.
     */
    public static ConfigStore load(File dir) {
        ConfigStore c = new ConfigStore();
        File f = new File(dir, FILE_NAME);
        if (!f.isFile()) return c;
        try {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            // Every raw line is kept, including unmanaged keys and comments, so save can reproduce
            // them.
            c.originalLines.addAll(lines);
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) continue;
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String k = line.substring(0, eq).trim();
                // Example: readback_resolve = "full" # note gives the key readback_resolve and the
                // value "full" with its quotes still on; only the readback case in applyParsed
                // removes them.
                String v = stripInlineComment(line.substring(eq + 1)).trim();
                c.applyParsed(k, v);
            }
        } catch (IOException e) {
            c.loadError = e;
        }
        return c;
    }

    /**
     * Maps the three audio fields to a mode name. An exact match with one of the triples set by
     * setAudioLatencyMode wins; otherwise audioDeviceFrames alone decides: up to 512 is low, up to
     * 1024 is balanced, and anything larger is safe. Example: 10, 20, 768 matches no triple, and
     * 768 is at most 1024, so the result is balanced. audioLowLatency and audioGainPct play no
     * part.
     */
    public String getAudioLatencyMode() {
        if (audioMaxqframes == 6 && audioBombaCola == 8 && audioDeviceFrames == 512) return "low";
        if (audioMaxqframes == 12 && audioBombaCola == 32 && audioDeviceFrames == 2048) return "safe";
        if (audioMaxqframes == 8 && audioBombaCola == 12 && audioDeviceFrames == 1024) return "balanced";
        if (audioDeviceFrames <= 512) return "low";
        if (audioDeviceFrames <= 1024) return "balanced";
        return "safe";
    }

    /**
     * Sets the three frame counts together with audioLowLatency. Any string other than low or
     * safe, null included, selects the balanced values. Every branch resets audioGainPct to 75, so
     * a gain changed by the user is overwritten.
     */
    public void setAudioLatencyMode(String mode) {
        if ("low".equals(mode)) {
            audioMaxqframes = 6;
            audioBombaCola = 8;
            audioDeviceFrames = 512;
            audioLowLatency = true;
            audioGainPct = 75;
        } else if ("safe".equals(mode)) {
            audioMaxqframes = 12;
            audioBombaCola = 32;
            audioDeviceFrames = 2048;
            audioLowLatency = false;
            audioGainPct = 75;
        } else {
            audioMaxqframes = 8;
            audioBombaCola = 12;
            audioDeviceFrames = 1024;
            audioLowLatency = true;
            audioGainPct = 75;
        }
    }

    /**
     * Overwrites every field except introSkip, newGameIntroSkip and perfBaseline, which keep their
     * current values. Any preset name other than performance or compatibility, null included,
     * falls into the balanced branch.
     */
    public void applyPreset(String preset) {
        if ("performance".equals(preset)) {
            rbSwap = true;
            noMsaa = true;
            readbackResolve = "fast";
            asyncShaders = false;
            pipelineThreads = -1;
            threadPlacement = false;
            atalhoResolve = true;
            performanceHints = true;
            rtAlign16 = false;
            atalhoRgba16f = true;
            descriptorMemoCapacity = 4096;
            constantDedupCache = true;
            ue3DrawDistanceScale = 50;
            ue3DetailMode = 0;
            ue3DynamicShadows = 0;
            ue3PostProcessing = 0;
            ue3ParticleLodBias = 2;
            // Performance and balanced share the balanced audio settings; only compatibility
            // switches to safe.
            setAudioLatencyMode("balanced");
        } else if ("compatibility".equals(preset)) {
            rbSwap = true;
            noMsaa = false;
            readbackResolve = "full";
            asyncShaders = false;
            pipelineThreads = 0;
            threadPlacement = false;
            atalhoResolve = false;
            performanceHints = false;
            rtAlign16 = false;
            atalhoRgba16f = false;
            descriptorMemoCapacity = 0;
            constantDedupCache = false;
            ue3DrawDistanceScale = 0;
            ue3DetailMode = -1;
            ue3DynamicShadows = -1;
            ue3PostProcessing = -1;
            ue3ParticleLodBias = -1;
            setAudioLatencyMode("safe");
        } else {
            // default to balanced preset
            rbSwap = true;
            noMsaa = true;
            readbackResolve = "fast";
            asyncShaders = false;
            pipelineThreads = -1;
            threadPlacement = false;
            atalhoResolve = true;
            performanceHints = false;
            rtAlign16 = false;
            atalhoRgba16f = true;
            descriptorMemoCapacity = 4096;
            constantDedupCache = true;
            ue3DrawDistanceScale = 80;
            ue3DetailMode = 1;
            ue3DynamicShadows = -1;
            ue3PostProcessing = -1;
            ue3ParticleLodBias = 1;
            setAudioLatencyMode("balanced");
        }
    }

    /**
     * Writes {@code galrador.toml} into {@code dir}. Preserves any unknown
     * keys and comments already in the file; overwrites managed keys in place.
     */
    public void save(File dir) throws IOException {
        // A store whose load failed holds no original lines, so writing now would replace the
        // unreadable file with managed keys alone. The exception therefore keeps the old file and
        // carries the read error as its cause.
        if (loadError != null) {
            throw new IOException("Could not read " + FILE_NAME + ", so it was not overwritten: "
                    + loadError, loadError);
        }
        // mkdirs is only attempted when dir is missing; a failed create stops the save before any
        // file is touched.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Could not create home directory: " + dir);
        }
        // The insertion order here is the order in which keys absent from the file get appended at
        // its end.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(KEY_RB_SWAP, Boolean.toString(rbSwap));
        values.put(KEY_NO_MSAA, Boolean.toString(noMsaa));
        // Only the readback value is written as a quoted string, after being forced to none, full
        // or fast. Every other value is a bare true/false or a decimal integer.
        values.put(KEY_READBACK, "\"" + sanitizeReadback(readbackResolve) + "\"");
        values.put(KEY_ASYNC_SHADERS, Boolean.toString(asyncShaders));
        values.put(KEY_PIPELINE_THREADS, Integer.toString(pipelineThreads));
        values.put(KEY_THREAD_PLACEMENT, Boolean.toString(threadPlacement));
        values.put(KEY_INTRO_SKIP, Boolean.toString(introSkip));
        values.put(KEY_NEW_GAME_INTRO_SKIP, Boolean.toString(newGameIntroSkip));
        values.put(KEY_PERF_BASELINE, Boolean.toString(perfBaseline));
        values.put(KEY_ATALHO_RESOLVE, Boolean.toString(atalhoResolve));
        values.put(KEY_PERFORMANCE_HINTS, Boolean.toString(performanceHints));
        values.put(KEY_RT_ALIGN_16, Boolean.toString(rtAlign16));
        values.put(KEY_ATALHO_RGBA16F, Boolean.toString(atalhoRgba16f));
        values.put(KEY_DESCRIPTOR_MEMO_CAPACITY, Integer.toString(descriptorMemoCapacity));
        values.put(KEY_CONSTANT_DEDUP_CACHE, Boolean.toString(constantDedupCache));
        values.put(KEY_UE3_DRAW_DISTANCE_SCALE, Integer.toString(ue3DrawDistanceScale));
        values.put(KEY_UE3_DETAIL_MODE, Integer.toString(ue3DetailMode));
        values.put(KEY_UE3_DYNAMIC_SHADOWS, Integer.toString(ue3DynamicShadows));
        values.put(KEY_UE3_POST_PROCESSING, Integer.toString(ue3PostProcessing));
        values.put(KEY_UE3_PARTICLE_LOD_BIAS, Integer.toString(ue3ParticleLodBias));
        values.put(KEY_AUDIO_MAXQFRAMES, Integer.toString(audioMaxqframes));
        values.put(KEY_AUDIO_BOMBA_COLA, Integer.toString(audioBombaCola));
        values.put(KEY_AUDIO_DEVICE_FRAMES, Integer.toString(audioDeviceFrames));
        values.put(KEY_AUDIO_LOW_LATENCY, Boolean.toString(audioLowLatency));
        values.put(KEY_AUDIO_GAIN_PCT, Integer.toString(audioGainPct));

        List<String> out = new ArrayList<>();
        // Records which managed keys have already been emitted, both to drop later duplicates of a
        // key and to decide what still needs appending.
        Map<String, Boolean> written = new LinkedHashMap<>();

        // Walk existing lines: rewrite managed keys in place, keep the rest.
        for (String raw : originalLines) {
            String line = raw.trim();
            // Blank, comment and section lines, and lines without a usable =, are copied verbatim
            // with their original indentation.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) {
                out.add(raw);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                out.add(raw);
                continue;
            }
            String key = line.substring(0, eq).trim();
            if (values.containsKey(key)) {
                // The first occurrence of a managed key is rewritten in the normalized form key =
                // value, losing its indentation and any inline comment. Later occurrences of the
                // same key are dropped, so two gpu_sin_msaa lines become one.
                if (!written.containsKey(key)) {
                    out.add(key + " = " + values.get(key));
                    written.put(key, Boolean.TRUE);
                }
            } else {
                // Unknown keys are kept as raw text, so settings this class does not manage
                // survive a save.
                out.add(raw);
            }
        }

        // Append managed keys not already present in the file.
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (!written.containsKey(e.getKey())) {
                out.add(e.getKey() + " = " + e.getValue());
            }
        }

        StringBuilder sb = new StringBuilder();
        // Every line, the last one included, ends with a newline.
        for (String line : out) sb.append(line).append('\n');

        File target = new File(dir, FILE_NAME);
        // Content goes to a sibling .tmp file first, so a failed write never truncates the
        // existing config.
        File tmp = new File(dir, FILE_NAME + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            // sync pushes the bytes to storage before the rename, so the renamed file does not
            // rely on data still held in buffers.
            os.getFD().sync();
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            // Rethrows the original write error after the partial .tmp file has been removed,
            // leaving the target untouched.
            throw e;
        }
        // The rename step is passed in as a parameter, so replaceFile can run with a different
        // RenameOp.
        replaceFile(tmp, target, File::renameTo);
    }

    /** Rename operation used by {@link #replaceFile}. */
    public interface RenameOp {
        /**
         * A false return is treated by replaceFile as a failed move.
         */
        boolean rename(File from, File to);
    }

    /**
     * Replaces {@code target} with {@code temporary}. If a direct rename fails,
     * an existing {@code target} is first moved to {@code <name>.bak}, then
     * {@code temporary} is renamed into place; on failure the backup is renamed
     * back and {@code temporary} is deleted.
     */
    public static void replaceFile(File temporary, File target, RenameOp rename) throws IOException {
        // When renaming onto the target succeeds outright, this single call completes the replace.
        if (rename.rename(temporary, target)) {
            return;
        }
        // Any leftover .bak from an earlier run is deleted so the old target can be renamed to
        // that name.
        File backup = new File(target.getParentFile(), target.getName() + ".bak");
        //noinspection ResultOfMethodCallIgnored
        backup.delete();
        boolean hadOriginal = target.exists();
        // If the old target cannot be moved aside, the temporary file is discarded and the target
        // stays as it was.
        if (hadOriginal && !rename.rename(target, backup)) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Could not replace " + target.getName());
        }
        // When the second attempt fails, the backup is renamed back under the target name before
        // failure is reported. When there was no original file, only the temporary file is
        // removed.
        if (!rename.rename(temporary, target)) {
            if (hadOriginal) {
                rename.rename(backup, target);
            }
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Could not replace " + target.getName());
        }
        // The backup is removed only after the new file is in place.
        if (hadOriginal) {
            //noinspection ResultOfMethodCallIgnored
            backup.delete();
        }
    }

    // -------------------------------------------------------------------

    private void applyParsed(String key, String value) {
        // Booleans use Boolean.parseBoolean, so only true in any letter case yields true; yes, 1
        // or a quoted "true" all read as false. An integer that fails to parse, including a quoted
        // one, leaves the field at the value it already had. Unknown keys fall to default and are
        // ignored here, though save still keeps their lines.
        switch (key) {
            case KEY_RB_SWAP: rbSwap = Boolean.parseBoolean(value); break;
            case KEY_NO_MSAA: noMsaa = Boolean.parseBoolean(value); break;
            // Readback is the only value unquoted before use, and an unknown mode becomes fast.
            case KEY_READBACK: readbackResolve = sanitizeReadback(unquote(value)); break;
            case KEY_ASYNC_SHADERS: asyncShaders = Boolean.parseBoolean(value); break;
            case KEY_PIPELINE_THREADS:
                try { pipelineThreads = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_THREAD_PLACEMENT: threadPlacement = Boolean.parseBoolean(value); break;
            case KEY_INTRO_SKIP: introSkip = Boolean.parseBoolean(value); break;
            case KEY_NEW_GAME_INTRO_SKIP: newGameIntroSkip = Boolean.parseBoolean(value); break;
            case KEY_PERF_BASELINE: perfBaseline = Boolean.parseBoolean(value); break;
            case KEY_ATALHO_RESOLVE: atalhoResolve = Boolean.parseBoolean(value); break;
            case KEY_PERFORMANCE_HINTS: performanceHints = Boolean.parseBoolean(value); break;
            case KEY_RT_ALIGN_16: rtAlign16 = Boolean.parseBoolean(value); break;
            case KEY_ATALHO_RGBA16F: atalhoRgba16f = Boolean.parseBoolean(value); break;
            case KEY_DESCRIPTOR_MEMO_CAPACITY:
                try { descriptorMemoCapacity = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_CONSTANT_DEDUP_CACHE: constantDedupCache = Boolean.parseBoolean(value); break;
            case KEY_UE3_DRAW_DISTANCE_SCALE:
                try { ue3DrawDistanceScale = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_UE3_DETAIL_MODE:
                try { ue3DetailMode = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_UE3_DYNAMIC_SHADOWS:
                try { ue3DynamicShadows = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_UE3_POST_PROCESSING:
                try { ue3PostProcessing = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_UE3_PARTICLE_LOD_BIAS:
                try { ue3ParticleLodBias = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_AUDIO_MAXQFRAMES:
                try { audioMaxqframes = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_AUDIO_BOMBA_COLA:
                try { audioBombaCola = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_AUDIO_DEVICE_FRAMES:
                try { audioDeviceFrames = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            case KEY_AUDIO_LOW_LATENCY:
                audioLowLatency = Boolean.parseBoolean(value);
                break;
            case KEY_AUDIO_GAIN_PCT:
                try { audioGainPct = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                break;
            default: break;
        }
    }

    /**
     * Accepts exactly none, full or fast, matched case-sensitively; anything else, null included,
     * becomes fast.
     */
    private static String sanitizeReadback(String mode) {
        if (!"none".equals(mode) && !"full".equals(mode) && !"fast".equals(mode)) {
            return "fast";
        }
        return mode;
    }

    /**
     * Removes one pair of matching outer quotes, double or single. A lone quote character or a
     * mismatched pair is returned unchanged: 'full' gives full, while "full' stays as it is.
     */
    private static String unquote(String v) {
        if (v.length() >= 2
                && ((v.startsWith("\"") && v.endsWith("\""))
                        || (v.startsWith("'") && v.endsWith("'")))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    /**
     * Example: "a#b" # note returns "a#b" followed by a space, because the first # lies between
     * double quotes. Only double quotes toggle the quoted state.
     */
    private static String stripInlineComment(String v) {
        // Ignore '#' inside quoted strings; otherwise strip from '#' on.
        boolean inQuote = false;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '"') inQuote = !inQuote;
            else if (c == '#' && !inQuote) return v.substring(0, i);
        }
        return v;
    }
}
