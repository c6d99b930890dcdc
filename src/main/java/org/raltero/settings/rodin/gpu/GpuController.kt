/*
 * Switches the GPU between four performance profiles by writing fixed values to kernel nodes, and
 * remembers the choice in private shared preferences. A caller picks a GpuMode through
 * setSelectedMode, which stores its id and then hands the mode to applyMode, which does all of the
 * node writes. applyPersistedSettings replays a stored non-stock choice without writing it again.
 * Each write is independent and failures are only logged, so a profile can end up partly applied.
 */
package org.raltero.settings.rodin.gpu

import android.content.Context
import android.util.Log
import androidx.annotation.StringRes
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.nodeFile

/**
 * Performance state machine for the Mali GPU.
 *
 * UI selects one of the four supported modes below and the controller applies
 * a tuned profile by writing the matching /sys and /proc nodes.
 */
object GpuController {

    private const val TAG = "GpuController"
    /**
     * The preference file and key hold only the integer id of the chosen GpuMode.
     */
    private const val PREFS_NAME = "gpu_settings"
    private const val KEY_MODE = "gpu_performance_mode"

    private const val DEVFREQ_PATH = "/sys/class/devfreq/13000000.mali"
    private const val MAX_FREQ_PATH = "$DEVFREQ_PATH/max_freq"
    private const val MIN_FREQ_PATH = "$DEVFREQ_PATH/min_freq"
    private const val GOVERNOR_PATH = "$DEVFREQ_PATH/governor"
    private const val CUR_FREQ_PATH = "$DEVFREQ_PATH/cur_freq"
    private const val POWER_POLICY_PATH = "/sys/class/misc/mali0/device/power_policy"
    private const val THERMAL_COOLING3_CUR_STATE = "/sys/class/thermal/cooling_device3/cur_state"

    /**
     * Module parameters and HAL nodes of the ged driver, set alongside the devfreq nodes by each
     * profile.
     */
    private const val GED_DVFS_ENABLE = "/sys/module/ged/parameters/gpu_dvfs_enable"
    private const val GED_BOOST_ENABLE = "/sys/module/ged/parameters/ged_boost_enable"
    private const val GED_BOOST_GPU_ENABLE = "/sys/module/ged/parameters/boost_gpu_enable"
    private const val GED_SMART_BOOST = "/sys/module/ged/parameters/ged_smart_boost"
    private const val GED_BOTTOM_FREQ = "/sys/module/ged/parameters/gpu_bottom_freq"
    private const val GED_CUST_BOOST_FREQ = "/sys/module/ged/parameters/gpu_cust_boost_freq"
    private const val GED_CUST_UPBOUND_FREQ = "/sys/module/ged/parameters/gpu_cust_upbound_freq"
    private const val GED_BOOST_LEVEL = "/sys/kernel/ged/hal/gpu_boost_level"
    private const val GED_CUSTOM_BOOST = "/sys/kernel/ged/hal/custom_boost_gpu_freq"
    private const val GED_CUSTOM_UPBOUND = "/sys/kernel/ged/hal/custom_upbound_gpu_freq"
    private const val GPUFREQ_FIX_OPP = "/proc/gpufreqv2/fix_target_opp_index"

    /**
     * Returns STOCK_BALANCED when nothing is stored, and also when the stored id matches no mode,
     * through fromId.
     */
    fun getSelectedMode(context: Context): GpuMode {
        val id = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_MODE, GpuMode.STOCK_BALANCED.id)
        return GpuMode.fromId(id)
    }

    /**
     * The id is written with apply(), so it is saved in the background while the node writes below
     * run at once on the caller's thread.
     */
    fun setSelectedMode(context: Context, mode: GpuMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_MODE, mode.id)
            .apply()

        applyMode(mode)
        Log.d(TAG, "Applied GPU mode: ${mode.name}")
    }

    /**
     * Goes through the same path as any other selection, so the stock id is stored rather than
     * cleared.
     */
    fun restoreDefaults(context: Context) {
        setSelectedMode(context, GpuMode.STOCK_BALANCED)
        Log.d(TAG, "Restored GPU defaults (Stock Balanced)")
    }

    /**
     * Falls back to 260 when the node cannot be read or its text is not a whole number.
     */
    fun readCurrentMhz(): Int {
        val raw = readOneLine(CUR_FREQ_PATH)?.toLongOrNull() ?: return 260
        // Values above 10,000,000 are taken as Hz and anything else as kHz, so 1300000000 gives
        // 1300 and 598000 gives 598.
        val mhz = if (raw > 10_000_000L) raw / 1_000_000L else raw / 1000L
        return mhz.toInt()
    }

    /**
     * Writes nothing unless a choice was stored and it is not STOCK_BALANCED.
     */
    fun applyPersistedSettings(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_MODE)) return

        val id = prefs.getInt(KEY_MODE, GpuMode.STOCK_BALANCED.id)
        if (id == GpuMode.STOCK_BALANCED.id) return
        applyMode(GpuMode.fromId(id))
    }

    /**
     * Every branch writes literal values; the frequencies match the minFreqHz, maxFreqHz and
     * governor fields of the same enum entry, but those fields are not read here.
     */
    internal fun applyMode(mode: GpuMode) {
        // Written first for every mode, before the mode's own nodes.
        writeLine(GED_DVFS_ENABLE, "1")

        when (mode) {
            // Only this mode pins min and max to the same frequency and fixes the OPP index to 0.
            GpuMode.EXTREME_BEAST -> {
                writeLine(THERMAL_COOLING3_CUR_STATE, "0")
                // Max is raised before min here, while the other modes lower min before setting
                // max, so at each step min never exceeds max whichever mode came before.
                writeLine(MAX_FREQ_PATH, "1300000000")
                writeLine(MIN_FREQ_PATH, "1300000000")
                writeLine(GOVERNOR_PATH, "performance")
                writeLine(POWER_POLICY_PATH, "always_on")
                writeLine(GED_BOOST_LEVEL, "2")
                writeLine(GED_BOOST_ENABLE, "1")
                writeLine(GED_BOOST_GPU_ENABLE, "1")
                writeLine(GED_SMART_BOOST, "1")
                writeLine(GED_CUSTOM_UPBOUND, "0")
                writeLine(GED_CUSTOM_BOOST, "0")
                // The ged frequency values are a thousandth of the devfreq ones, 1300000 against
                // 1300000000.
                writeLine(GED_BOTTOM_FREQ, "1300000")
                writeLine(GED_CUST_BOOST_FREQ, "1300000")
                writeLine(GED_CUST_UPBOUND_FREQ, "1300000")
                writeLine(GPUFREQ_FIX_OPP, "0")
            }

            // Shares the frequency range with STOCK_BALANCED but differs in the governor, the
            // always_on power policy, the boost flags, the cooling state and the boost level of 1.
            GpuMode.GAMING_DYNAMIC -> {
                writeLine(THERMAL_COOLING3_CUR_STATE, "0")
                writeLine(GPUFREQ_FIX_OPP, "-1")
                writeLine(MIN_FREQ_PATH, "260000000")
                writeLine(MAX_FREQ_PATH, "1300000000")
                writeLine(GOVERNOR_PATH, "simple_ondemand")
                writeLine(POWER_POLICY_PATH, "always_on")
                writeLine(GED_BOOST_LEVEL, "1")
                writeLine(GED_BOOST_ENABLE, "1")
                writeLine(GED_BOOST_GPU_ENABLE, "1")
                writeLine(GED_SMART_BOOST, "1")
                writeLine(GED_CUSTOM_BOOST, "40")
                writeLine(GED_CUSTOM_UPBOUND, "0")
                writeLine(GED_BOTTOM_FREQ, "260000")
                writeLine(GED_CUST_BOOST_FREQ, "260000")
                writeLine(GED_CUST_UPBOUND_FREQ, "1300000")
            }

            // Leaves the cooling device state untouched and turns every ged boost flag off.
            GpuMode.STOCK_BALANCED -> {
                writeLine(GPUFREQ_FIX_OPP, "-1")
                writeLine(MIN_FREQ_PATH, "260000000")
                writeLine(MAX_FREQ_PATH, "1300000000")
                writeLine(GOVERNOR_PATH, "dummy")
                writeLine(POWER_POLICY_PATH, "coarse_demand")
                writeLine(GED_BOOST_LEVEL, "0")
                writeLine(GED_BOOST_ENABLE, "0")
                writeLine(GED_BOOST_GPU_ENABLE, "0")
                writeLine(GED_SMART_BOOST, "0")
                writeLine(GED_CUSTOM_BOOST, "40")
                writeLine(GED_CUSTOM_UPBOUND, "0")
                writeLine(GED_BOTTOM_FREQ, "260000")
                writeLine(GED_CUST_BOOST_FREQ, "260000")
                writeLine(GED_CUST_UPBOUND_FREQ, "1300000")
            }

            GpuMode.BATTERY_SAVER -> {
                writeLine(GPUFREQ_FIX_OPP, "-1")
                writeLine(MIN_FREQ_PATH, "260000000")
                // The upper limit drops to 598000000, and the ged upper bound below follows it as
                // 598000.
                writeLine(MAX_FREQ_PATH, "598000000")
                writeLine(GOVERNOR_PATH, "powersave")
                writeLine(POWER_POLICY_PATH, "coarse_demand")
                writeLine(GED_BOOST_LEVEL, "0")
                writeLine(GED_BOOST_ENABLE, "0")
                writeLine(GED_BOOST_GPU_ENABLE, "0")
                writeLine(GED_SMART_BOOST, "0")
                writeLine(GED_CUSTOM_BOOST, "40")
                writeLine(GED_CUSTOM_UPBOUND, "27")
                writeLine(GED_BOTTOM_FREQ, "260000")
                writeLine(GED_CUST_BOOST_FREQ, "260000")
                writeLine(GED_CUST_UPBOUND_FREQ, "598000")
                // The OPP index is written twice in this mode, so if both writes succeed it ends
                // at 40 rather than at -1.
                writeLine(GPUFREQ_FIX_OPP, "40")
            }
        }
    }

    /**
     * Exceptions from the write are caught and logged, and false is returned; callers here ignore
     * that result, so one failed node never stops the writes after it.
     */
    private fun writeLine(path: String, value: String): Boolean {
        return runCatching {
            nodeFile(path).writeText(value)
            true
        }.onFailure {
            Log.w(TAG, "Failed writing '$value' to $path: ${it.message}")
        }.getOrDefault(false)
    }

    /**
     * Returns the trimmed text, or null on any failure.
     */
    private fun readOneLine(path: String): String? = runCatching {
        nodeFile(path).readText().trim()
    }.getOrNull()

    /**
     * The id is what gets persisted, so changing an entry's id changes which mode a stored value
     * maps to.
     */
    enum class GpuMode(
        val id: Int,
        @StringRes val titleRes: Int,
        @StringRes val summaryRes: Int,
        val minFreqHz: Long,
        val maxFreqHz: Long,
        val governor: String
    ) {
        EXTREME_BEAST(
            id = 0,
            titleRes = R.string.gpu_mode_extreme_title,
            summaryRes = R.string.gpu_mode_extreme_summary,
            minFreqHz = 1_300_000_000L,
            maxFreqHz = 1_300_000_000L,
            governor = "performance"
        ),
        GAMING_DYNAMIC(
            id = 1,
            titleRes = R.string.gpu_mode_gaming_title,
            summaryRes = R.string.gpu_mode_gaming_summary,
            minFreqHz = 260_000_000L,
            maxFreqHz = 1_300_000_000L,
            governor = "simple_ondemand"
        ),
        STOCK_BALANCED(
            id = 2,
            titleRes = R.string.gpu_mode_stock_title,
            summaryRes = R.string.gpu_mode_stock_summary,
            minFreqHz = 260_000_000L,
            maxFreqHz = 1_300_000_000L,
            governor = "dummy"
        ),
        BATTERY_SAVER(
            id = 3,
            titleRes = R.string.gpu_mode_battery_title,
            summaryRes = R.string.gpu_mode_battery_summary,
            minFreqHz = 260_000_000L,
            maxFreqHz = 598_000_000L,
            governor = "powersave"
        );

        companion object {
            /**
             * Any id outside 0 to 3 maps to STOCK_BALANCED.
             */
            fun fromId(id: Int): GpuMode = entries.firstOrNull { it.id == id } ?: STOCK_BALANCED
        }
    }
}
