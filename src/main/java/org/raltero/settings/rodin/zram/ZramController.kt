/*
 * Reads and changes ZRAM size, compression algorithm and swappiness for the Rodin backend. Each
 * getter prefers the live value from a kernel node and falls back to shared preferences when the
 * node is unreadable or holds an unknown value. Each setter stores the choice, then pushes it out
 * through system properties and a daemon command. Only swappiness is also written straight to its
 * kernel node. The daemon is tried first over an abstract local socket, then through rodin_ctl
 * binaries, and every failure is logged or swallowed rather than thrown.
 */
package org.raltero.settings.rodin.zram

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.util.Log
import java.io.File
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.nodeFile

/**
 * Controls ZRAM on the Rodin backend.
 *
 * Selected values are stored in shared preferences, mirrored into
 * SystemProperties and forwarded to the Rodin daemon.
 */
object ZramController {

    private const val TAG = "ZramController"
    private const val PREFS_NAME = "zram_settings"
    private const val KEY_PRESET = "zram_size_preset"
    private const val KEY_ALGO = "zram_comp_algorithm"
    private const val KEY_SWAPPINESS = "zram_swappiness"

    /**
     * Holds the device size in bytes, which getSelectedPreset converts to megabytes before
     * matching a preset.
     */
    private const val ZRAM_DISKSIZE_PATH = "/sys/block/zram0/disksize"
    /**
     * The kernel lists the available algorithms here and marks the active one in square brackets.
     */
    private const val ZRAM_COMP_ALGO_PATH = "/sys/block/zram0/comp_algorithm"
    private const val ZRAM_RESET_PATH = "/sys/block/zram0/reset"
    private const val ZRAM_BLOCK_DEV = "/dev/block/zram0"
    private const val SWAPPINESS_PATH = "/proc/sys/vm/swappiness"

    const val DEFAULT_ALGORITHM = "lzo-rle"
    const val DEFAULT_SWAPPINESS = 100

    /**
     * The id, not the ordinal, is what gets persisted, so reordering entries keeps stored choices
     * valid; sizeMb 0 maps to the "off" profile in applyZramSize.
     */
    enum class ZramPreset(val id: Int, val sizeMb: Int, val titleRes: Int, val summaryRes: Int) {
        SIZE_0GB(0, 0, R.string.zram_preset_0gb_title, R.string.zram_preset_0gb_summary),
        SIZE_4GB(1, 4096, R.string.zram_preset_4gb_title, R.string.zram_preset_4gb_summary),
        SIZE_8GB(2, 8192, R.string.zram_preset_8gb_title, R.string.zram_preset_8gb_summary),
        SIZE_12GB(3, 12288, R.string.zram_preset_12gb_title, R.string.zram_preset_12gb_summary),
        SIZE_16GB(4, 16384, R.string.zram_preset_16gb_title, R.string.zram_preset_16gb_summary);

        companion object {
            /**
             * Unknown ids fall back to SIZE_8GB, so a stored id of 7 reads back as the 8 GB
             * preset.
             */
            fun fromId(id: Int): ZramPreset {
                return entries.find { it.id == id } ?: SIZE_8GB
            }
        }
    }

    enum class CompAlgorithm(val id: String, val titleRes: Int, val summaryRes: Int) {
        LZO_RLE("lzo-rle", R.string.zram_comp_lzo_rle_title, R.string.zram_comp_lzo_rle_summary),
        ZSTD("zstd", R.string.zram_comp_zstd_title, R.string.zram_comp_zstd_summary),
        LZ4("lz4", R.string.zram_comp_lz4_title, R.string.zram_comp_lz4_summary);

        companion object {
            /**
             * Unknown strings fall back to LZO_RLE, which matches DEFAULT_ALGORITHM.
             */
            fun fromId(id: String): CompAlgorithm {
                return entries.find { it.id == id } ?: LZO_RLE
            }
        }
    }

    // ── ZRAM Size / Preset ──────────────────────────────────

    fun getSelectedPreset(context: Context): ZramPreset {
        // First try to read current kernel state
        val disksize = readOneLine(ZRAM_DISKSIZE_PATH)
        val disksizeBytes = disksize?.toLongOrNull()
        // Kernel state wins over the stored preference. Example: a disksize of 8589934592 bytes /
        // 1048576 is 8192 MB, which is SIZE_8GB. An unreadable size, or any size that is not an
        // exact preset, falls through to preferences.
        val disksizeMb = disksizeBytes?.let { (it / (1024 * 1024)).toInt() }

        // Match against presets
        val matched = ZramPreset.entries.find { it.sizeMb == disksizeMb }
        // A disksize of 0 matches SIZE_0GB, so a device with no size set reads as off whatever
        // preset is stored.
        if (matched != null) return matched

        // Fall back to stored preference
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val id = prefs.getInt(KEY_PRESET, ZramPreset.SIZE_8GB.id)
        return ZramPreset.fromId(id)
    }

    /**
     * The preference is written first, and applyZramSize reports no result, so the stored choice
     * holds even if the backend rejects it, and the getter may show the old kernel size until the
     * backend applies it.
     */
    fun setSelectedPreset(context: Context, preset: ZramPreset) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_PRESET, preset.id).apply()
        applyZramSize(preset.sizeMb)
        Log.d(TAG, "Selected ZRAM preset: ${preset.name} (${preset.sizeMb} MB)")
    }

    // ── ZRAM Compression Algorithm ──────────────────────────

    fun getSelectedAlgorithm(context: Context): CompAlgorithm {
        // First try to read current kernel state
        val current = readOneLine(ZRAM_COMP_ALGO_PATH)
        if (current != null) {
            // The non-greedy group takes the text inside the first brackets, so "lzo lzo-rle [lz4]
            // zstd" yields "lz4"; a bracketed name not in CompAlgorithm falls through to
            // preferences.
            val match = Regex("\\[(.*?)\\]").find(current)
            val active = match?.groupValues?.get(1)
            if (active != null) {
                val algo = CompAlgorithm.entries.find { it.id == active }
                if (algo != null) return algo
            }
        }

        // Fall back to stored preference
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // getString is typed as nullable, so the elvis keeps the value non-null.
        val id = prefs.getString(KEY_ALGO, DEFAULT_ALGORITHM) ?: DEFAULT_ALGORITHM
        return CompAlgorithm.fromId(id)
    }

    fun setSelectedAlgorithm(context: Context, algorithm: CompAlgorithm) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_ALGO, algorithm.id).apply()
        applyCompressionAlgorithm(algorithm.id)
        Log.d(TAG, "Selected ZRAM compression algorithm: ${algorithm.id}")
    }

    // ── Swappiness ──────────────────────────────────────────

    fun getSwappiness(context: Context): Int {
        val current = readOneLine(SWAPPINESS_PATH)
        if (current != null) {
            // Non-numeric node content falls through to the stored value.
            current.trim().toIntOrNull()?.let { return it }
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_SWAPPINESS, DEFAULT_SWAPPINESS)
    }

    fun setSwappiness(context: Context, swappiness: Int) {
        // Example: 250 becomes 200 and -5 becomes 0; the clamped value is what gets written, sent
        // and stored.
        val clamped = swappiness.coerceIn(0, 200)
        // The Boolean result is ignored, so the daemon command and the preference update still run
        // after a failed write.
        writeLine(SWAPPINESS_PATH, clamped.toString())
        sendRodinCommand("SET zram.swappiness $clamped")
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_SWAPPINESS, clamped).apply()
        Log.d(TAG, "Swappiness set to: $clamped")
    }

    // ── Restore Defaults ────────────────────────────────────

    fun restoreDefaults(context: Context) {
        // Each step goes through the public setter, so all three preferences are rewritten and the
        // backend is told about each value.
        setSelectedPreset(context, ZramPreset.SIZE_8GB)
        setSelectedAlgorithm(context, CompAlgorithm.LZO_RLE)
        setSwappiness(context, DEFAULT_SWAPPINESS)
        Log.d(TAG, "Restored ZRAM defaults (8 GB, lzo-rle, swappiness $DEFAULT_SWAPPINESS)")
    }

    // ── Boot-time restore ───────────────────────────────────

    /**
     * Re-applies any settings that were persisted in shared preferences.
     */
    fun applyPersistedSettings(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only keys that were ever stored are replayed, so a fresh install leaves the kernel
        // settings untouched.
        if (prefs.contains(KEY_PRESET)) {
            val presetId = prefs.getInt(KEY_PRESET, ZramPreset.SIZE_8GB.id)
            // Size and algorithm are applied without rewriting preferences, while swappiness below
            // goes through setSwappiness and stores its clamped value again.
            applyZramSize(ZramPreset.fromId(presetId).sizeMb)
        }
        if (prefs.contains(KEY_ALGO)) {
            val algoId = prefs.getString(KEY_ALGO, DEFAULT_ALGORITHM) ?: DEFAULT_ALGORITHM
            // The stored string is forwarded as is, not mapped through CompAlgorithm.fromId as the
            // preset id is.
            applyCompressionAlgorithm(algoId)
        }
        if (prefs.contains(KEY_SWAPPINESS)) {
            setSwappiness(context, prefs.getInt(KEY_SWAPPINESS, DEFAULT_SWAPPINESS))
        }
    }

    // ── Private helpers ─────────────────────────────────────

    private fun applyZramSize(sizeMb: Int) {
        val mbValue = sizeMb.toString()
        // Example: 12288 and 16384 both give "t1r0_75", and any size not listed gets "t1r0_50".
        val profile = when (sizeMb) {
            0 -> "off"
            4096 -> "t1r0_25"
            8192 -> "t1r0_50"
            12288 -> "t1r0_75"
            16384 -> "t1r0_75"
            else -> "t1r0_50"
        }

        // The same megabyte value goes to both property namespaces; persist.* properties survive a
        // reboot, and the profile is also set under a non-persistent key.
        setSystemProperty("persist.vendor.zram_size_mb", mbValue)
        setSystemProperty("persist.sys.zram_size_mb", mbValue)
        setSystemProperty("persist.sys.rodinparts.zram_profile", profile)
        setSystemProperty("sys.rodinparts.zram_profile", profile)
        // The daemon gets the raw size, e.g. "SET zram.size 8192".
        sendRodinCommand("SET zram.size $sizeMb")
    }

        /**
         * Mirrors applyZramSize: two persistent properties, then the daemon command.
         */
        private fun applyCompressionAlgorithm(algo: String) {
            setSystemProperty("persist.vendor.zram_comp_algo", algo)
            setSystemProperty("persist.sys.zram_comp_algo", algo)
            sendRodinCommand("SET zram.algorithm $algo")
    }

    private fun setSystemProperty(key: String, value: String) {
        try {
            // SystemProperties is a hidden platform class, so it is called through reflection; any
            // failure, such as a denied write, is only logged.
            val spsClass = Class.forName("android.os.SystemProperties")
            spsClass.getMethod("set", String::class.java, String::class.java).invoke(null, key, value)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed setting system property $key=$value: ${t.message}")
        }
    }

    private fun writeLine(
        path: String,
        value: String
    ): Boolean {
        // Returns false instead of throwing, so callers can carry on after a failed node write.
        return try {
            nodeFile(path).writeText(value)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to write '$value' to $path: ${t.message}")
            false
        }
    }

    private fun readOneLine(path: String): String? {
        return try {
            // Returns the whole trimmed content; any read error yields null, which callers treat
            // as "use preferences".
            nodeFile(path).readText().trim()
        } catch (_: Throwable) {
            null
        }
    }

    private fun sendRodinCommand(command: String): Boolean {
        try {
            LocalSocket().use { sock ->
                sock.connect(LocalSocketAddress("rodin_essentiald_v15", LocalSocketAddress.Namespace.ABSTRACT))
                sock.outputStream.write("$command\n".toByteArray())
                sock.outputStream.flush()
                val buf = ByteArray(128)
                val n = sock.inputStream.read(buf)
                // read returns -1 at end of stream, so the n > 0 check turns that into an empty
                // reply rather than an exception.
                val reply = if (n > 0) String(buf, 0, n).trim() else ""
                Log.d(TAG, "Rodin daemon socket reply for '$command': $reply")
                // Only a reply starting with "OK" counts as success; any other reply or any
                // exception moves on to the binaries.
                if (reply.startsWith("OK")) return true
            }
        } catch (_: Throwable) {
        }

        // Fall back to the first executable rodin_ctl binary that accepts the command
        try {
            val candidates = arrayOf(
                "/data/system/rodin_ctl",
                "/system/bin/rodin_ctl",
                "/vendor/bin/rodin_ctl",
                "/data/adb/modules/nees_rodin_essential_backend/bin/rodin_ctl",
            )

            // Candidates are tried in order, and the first one that exits with 0 ends the search;
            // a non-zero exit moves on to the next.
            for (ctlPath in candidates) {
                val bin = File(ctlPath)
                if (!bin.exists() || !bin.canExecute()) continue

                // The whole command is passed as a single argument, e.g. "SET zram.size 8192"
                // stays one argv entry.
                val proc = Runtime.getRuntime().exec(arrayOf(ctlPath, command))
                // This blocks the calling thread until the process ends, with no timeout.
                proc.waitFor()
                Log.d(TAG, "Rodin ctl '$command' via $ctlPath exited: ${proc.exitValue()}")
                if (proc.exitValue() == 0) return true
            }
        } catch (_: Throwable) {
            // Best-effort; any failure is reported as false.
        }
        // Reached only when the socket and every candidate binary have failed; no caller in this
        // object checks the result.
        return false
    }
}
