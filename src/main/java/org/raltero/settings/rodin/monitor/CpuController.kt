package org.raltero.settings.rodin.monitor

import android.content.Context
import android.util.Log
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.readOneLine
import org.raltero.settings.rodin.utils.writeLine

object CpuController {

    private const val TAG = "CpuController"
    private const val THERMAL_BOOST_PATH = "/sys/devices/virtual/thermal/thermal_message/boost"
    private const val THERMAL_SCONFIG_PATH = "/sys/devices/virtual/thermal/thermal_message/sconfig"
    private const val POWERHAL_FREQ_PATH = "/proc/powerhal_cpu_ctrl/perfserv_freq"
    private const val PREFS_NAME = "cpu_control_prefs"

    data class ClusterSpec(
        val index: Int,         // 0=efficiency, 1=performance, 2=prime
        val policy: Int,        // cpufreq policy number: 0, 4, 7
        val nameRes: Int,       // short label
        val titleRes: Int,      // full title
        val cores: List<Int>,   // core indices in this cluster
        val minFreqMhz: Int,    // default minimum
        val maxFreqMhz: Int,    // default maximum
        val defaultGovernor: String = "schedutil"
    )

    /**
     * Each policy number equals the first core of its cluster.
     */
    val CLUSTERS = listOf(
        ClusterSpec(0, 0, R.string.cpu_cluster_efficiency, R.string.cpu_cluster_eff_title,
                    listOf(0, 1, 2, 3), 300, 2100, "schedutil"),
        ClusterSpec(1, 4, R.string.cpu_cluster_performance, R.string.cpu_cluster_perf_title,
                    listOf(4, 5, 6), 400, 3000, "schedutil"),
        ClusterSpec(2, 7, R.string.cpu_cluster_prime, R.string.cpu_cluster_prime_title,
                    listOf(7), 1000, 3250, "schedutil")
    )

    // Available governors
    val AVAILABLE_GOVERNORS = listOf("schedutil", "sugov_ext", "performance", "powersave", "conservative")

    /**
     * Unlock thermal constraints via sysfs:
     *   boost:   writes 1
     *   sconfig: writes 6
     */
    fun unlockThermalBoost(): Boolean {
        val boost = writeLine(THERMAL_BOOST_PATH, "1")
        val sconfig = writeLine(THERMAL_SCONFIG_PATH, "6")
        Log.d(TAG, "unlockThermalBoost: boost=$boost, sconfig=$sconfig")
        /**
         * Returns true if either node accepted its write.
         */
        return boost || sconfig
    }

    /**
     * Sync all current min/max frequencies to the MediaTek PowerHAL (/proc/powerhal_cpu_ctrl/perfserv_freq).
     * Persisted values are preferred; the current sysfs values are used otherwise.
     */
    fun syncPowerHalFreqs(context: Context? = null) {
        try {
            // With no context, prefs is null and every value comes from sysfs, or from the
            // fallback MHz when sysfs is unreadable. A stored pref counts only when it is above 0.
            val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // Cluster 0 (Efficiency 0-3)
            val min0Khz = (prefs?.getInt("min_freq_policy_0", -1)?.takeIf { it > 0 } ?: getClusterMinFreq(0, 300)) * 1000
            val max0Khz = (prefs?.getInt("max_freq_policy_0", -1)?.takeIf { it > 0 } ?: getClusterMaxFreq(0, 2100)) * 1000
            
            // Cluster 1 (Performance 4-6)
            val min4Khz = (prefs?.getInt("min_freq_policy_4", -1)?.takeIf { it > 0 } ?: getClusterMinFreq(4, 400)) * 1000
            val max4Khz = (prefs?.getInt("max_freq_policy_4", -1)?.takeIf { it > 0 } ?: getClusterMaxFreq(4, 3000)) * 1000
            
            // Cluster 2 (Prime 7)
            val min7Khz = (prefs?.getInt("min_freq_policy_7", -1)?.takeIf { it > 0 } ?: getClusterMinFreq(7, 1000)) * 1000
            val max7Khz = (prefs?.getInt("max_freq_policy_7", -1)?.takeIf { it > 0 } ?: getClusterMaxFreq(7, 3250)) * 1000
            
            val sb = StringBuilder()
            // The string holds one "min max " pair in kHz per core, cores 0 to 7 in order. With
            // the defaults it is "300000 2100000 " four times, "400000 3000000 " three times, then
            // "1000000 3250000 ".
            for (i in 0 until 4) sb.append("$min0Khz $max0Khz ")
            for (i in 4 until 7) sb.append("$min4Khz $max4Khz ")
            sb.append("$min7Khz $max7Khz ")

            val success = writeLine(POWERHAL_FREQ_PATH, sb.toString())
            Log.d(TAG, "syncPowerHalFreqs: $sb (success=$success)")
        } catch (e: Exception) {
            Log.w(TAG, "syncPowerHalFreqs error: ${e.message}")
        }
    }

    // ─── Per-core operations ──────────────────────────────────────────────────

    fun isCoreOnline(core: Int): Boolean {
        // Core 0 is always reported online. An unreadable online file counts as online too.
        if (core == 0) return true
        return (readOneLine("/sys/devices/system/cpu/cpu$core/online") ?: "1").trim() == "1"
    }

    fun setCoreOnline(core: Int, online: Boolean): Boolean {
        // Core 0 cannot be toggled; the call returns false and nothing is written.
        if (core == 0) return false
        val result = writeLine("/sys/devices/system/cpu/cpu$core/online", if (online) "1" else "0")
        Log.d(TAG, "setCoreOnline: cpu$core -> $online (success=$result)")
        return result
    }

    fun setCoreOnline(context: Context, core: Int, online: Boolean): Boolean {
        // Core 0 returns before persisting, so no core_online_0 key is ever stored.
        if (core == 0) return false
        val result = setCoreOnline(core, online)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("core_online_$core", online).apply()
        return result
    }

    fun getCoreFreqKhz(core: Int): Long {
        // Returns 0 when neither node gives a number.
        return readOneLine("/sys/devices/system/cpu/cpu$core/cpufreq/scaling_cur_freq")?.toLongOrNull()
            ?: readOneLine("/sys/devices/system/cpu/cpu$core/cpufreq/cpuinfo_cur_freq")?.toLongOrNull()
            ?: 0L
    }

    fun getOnlineCount(cores: List<Int>): Int = cores.count { isCoreOnline(it) }

    // ─── Per-cluster frequency control ────────────────────────────────────────

    fun getClusterGovernor(policy: Int): String {
        // If the node is unreadable, "schedutil" is reported.
        return readOneLine("/sys/devices/system/cpu/cpufreq/policy$policy/scaling_governor")?.trim() ?: "schedutil"
    }

    fun setClusterGovernor(context: Context, policy: Int, governor: String): Boolean {
        val result = writeLine("/sys/devices/system/cpu/cpufreq/policy$policy/scaling_governor", governor)
        Log.d(TAG, "setClusterGovernor: policy$policy -> $governor (success=$result)")
        // The governor is stored even when the sysfs write fails.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("gov_policy_$policy", governor).apply()
        return result
    }

    /**
     * sysfs holds kHz, so "1800000" gives 1800. Unreadable or non-numeric text uses the fallback,
     * and the result is never below 100 MHz.
     */
    fun getClusterMinFreq(policy: Int, fallbackMhz: Int): Int {
        val khz = readOneLine("/sys/devices/system/cpu/cpufreq/policy$policy/scaling_min_freq")
            ?.toIntOrNull() ?: (fallbackMhz * 1000)
        return (khz / 1000).coerceAtLeast(100)
    }

    fun setClusterMinFreq(context: Context, policy: Int, freqMhz: Int): Boolean {
        unlockThermalBoost()
        // Make room for the new floor if it exceeds the current ceiling
        if (freqMhz > getClusterMaxFreq(policy, freqMhz)) {
            writeLine("/sys/devices/system/cpu/cpufreq/policy$policy/scaling_max_freq", (freqMhz * 1000).toString())
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("max_freq_policy_$policy", freqMhz).apply()
        }
        val result = writeLine("/sys/devices/system/cpu/cpufreq/policy$policy/scaling_min_freq", (freqMhz * 1000).toString())
        // Called without a context, so the PowerHAL gets the sysfs values just written, not the
        // stored prefs.
        syncPowerHalFreqs()
        Log.d(TAG, "setClusterMinFreq: policy$policy -> ${freqMhz}MHz (success=$result)")
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("min_freq_policy_$policy", freqMhz).apply()
        return result
    }

    fun getClusterMaxFreq(policy: Int, fallbackMhz: Int): Int {
        val khz = readOneLine("/sys/devices/system/cpu/cpufreq/policy$policy/scaling_max_freq")
            ?.toIntOrNull() ?: (fallbackMhz * 1000)
        return (khz / 1000).coerceAtLeast(100)
    }

    fun setClusterMaxFreq(context: Context, policy: Int, freqMhz: Int): Boolean {
        // Unlock thermal first
        unlockThermalBoost()
        val maxFile = "/sys/devices/system/cpu/cpufreq/policy$policy/scaling_max_freq"
        val maxKhz = freqMhz * 1000
        val result = writeLine(maxFile, maxKhz.toString())
        // If the floor now exceeds the ceiling, lower the floor to match
        val currentMin = getClusterMinFreq(policy, freqMhz)
        if (currentMin > freqMhz) {
            writeLine(
                "/sys/devices/system/cpu/cpufreq/policy$policy/scaling_min_freq",
                maxKhz.toString()
            )
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("min_freq_policy_$policy", freqMhz).apply()
        }
        // Sync the new ceiling to PowerHAL (perfserv)
        syncPowerHalFreqs()
        Log.d(TAG, "setClusterMaxFreq: policy$policy -> ${freqMhz}MHz (success=$result)")
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("max_freq_policy_$policy", freqMhz).apply()
        return result
    }

    /**
     * Check whether a cluster is marked as locked to an exact frequency in preferences.
     */
    fun isClusterLocked(context: Context, policy: Int): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("exact_lock_policy_$policy", false)
    }

    /**
     * Check if ANY cluster is locked.
     */
    fun isAnyClusterLocked(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return CLUSTERS.any { prefs.getBoolean("exact_lock_policy_${it.policy}", false) }
    }

    /**
     * Check if a custom scaling range is active.
     */
    fun isCustomRangeActive(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored min or max above 0 on any cluster counts as a custom range.
        return CLUSTERS.any {
            (prefs.getInt("min_freq_policy_${it.policy}", -1) > 0) || 
            (prefs.getInt("max_freq_policy_${it.policy}", -1) > 0)
        }
    }

    /**
     * Pick an appropriate governor for the given target frequency.
     */
    fun getRecommendedGovernor(spec: ClusterSpec, targetFreqMhz: Int): String {
        // Performance cluster (400..3000): range 2600, so "performance" at 1960 MHz or above and
        // "powersave" at 600 MHz or below. The performance test runs first.
        val range = spec.maxFreqMhz - spec.minFreqMhz
        return when {
            // High target (upper 40% of range) → performance
            targetFreqMhz >= spec.minFreqMhz + (range * 0.6) -> "performance"
            // Low target (within 200 MHz of floor) → powersave
            targetFreqMhz <= spec.minFreqMhz + 200 -> "powersave"
            // Mid-range → schedutil
            else -> "schedutil"
        }
    }

    /**
     * Set both min and max frequency for a cluster, writing max first.
     * If [exactLock] is true or the range is inverted, both writes are repeated once.
     */
    fun setClusterRange(context: Context, policy: Int, minFreqMhz: Int, maxFreqMhz: Int, exactLock: Boolean = false): Boolean {
        unlockThermalBoost()

        // Find the cluster spec for smart governor selection
        val spec = CLUSTERS.firstOrNull { it.policy == policy }

        // Exact lock: set the recommended governor.
        // Custom range: keep the user's governor unless it is performance/powersave.
        if (exactLock && spec != null) {
            val recommended = getRecommendedGovernor(spec, maxFreqMhz)
            setClusterGovernor(context, policy, recommended)
        } else if (!exactLock) {
            // Custom range: only switch if currently in performance/powersave
            val current = getClusterGovernor(policy)
            if (current == "performance" || current == "powersave") {
                setClusterGovernor(context, policy, "schedutil")
            }
        }

        // Store range and exact-lock state
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("min_freq_policy_$policy", minFreqMhz)
            .putInt("max_freq_policy_$policy", maxFreqMhz)
            .putBoolean("exact_lock_policy_$policy", exactLock)
            .apply()

        val maxPath = "/sys/devices/system/cpu/cpufreq/policy$policy/scaling_max_freq"
        val minPath = "/sys/devices/system/cpu/cpufreq/policy$policy/scaling_min_freq"

        val maxKhz = maxFreqMhz * 1000
        val minKhz = minFreqMhz * 1000

        // Attempt 1: always write max first
        var okMax = writeLine(maxPath, maxKhz.toString())

        // Attempt 2: write min
        var okMin = writeLine(minPath, minKhz.toString())

        // Attempt 3: if we are locking to exact frequency OR the range was inverted,
        // write max and min once more; their results are the ones returned.
        if (exactLock || minFreqMhz >= maxFreqMhz) {
            okMax = writeLine(maxPath, maxKhz.toString())
            okMin = writeLine(minPath, minKhz.toString())
        }

        // Sync the new range to PowerHAL (perfserv) after all sysfs writes.
        syncPowerHalFreqs(context)

        // Re-assert thermal unlock after writes.
        unlockThermalBoost()

        Log.d(TAG, "setClusterRange: policy$policy -> $minFreqMhz..$maxFreqMhz (lock=$exactLock, okMax=$okMax, okMin=$okMin)")
        return okMax && okMin
    }

    /**
     * Restore a cluster to its default frequency range and governor, and bring its cores online.
     */
    fun restoreClusterDefaults(context: Context, spec: ClusterSpec) {
        // These setters store the default values into prefs, so the cluster's keys are removed
        // after them. Max goes before min so the floor never exceeds the ceiling.
        setClusterMaxFreq(context, spec.policy, spec.maxFreqMhz)
        setClusterMinFreq(context, spec.policy, spec.minFreqMhz)
        setClusterGovernor(context, spec.policy, spec.defaultGovernor)
        for (core in spec.cores) {
            setCoreOnline(context, core, true)
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove("gov_policy_${spec.policy}")
            .remove("min_freq_policy_${spec.policy}")
            .remove("max_freq_policy_${spec.policy}")
            .remove("exact_lock_policy_${spec.policy}")
            .apply()
        syncPowerHalFreqs(context)
        // Also reset thermal boost if no other cluster is locked and no custom range is active
        if (!isAnyClusterLocked(context) && !isCustomRangeActive(context)) {
            writeLine(THERMAL_SCONFIG_PATH, "0")
        }
        Log.d(TAG, "Restored defaults for cluster ${spec.index} (policy ${spec.policy})")
    }

    /**
     * Restore all clusters and cores to defaults.
     */
    fun restoreDefaults(context: Context) {
        // Core 0 is skipped because setCoreOnline always refuses it.
        for (c in 1..7) setCoreOnline(context, c, true)
        for (spec in CLUSTERS) {
            setClusterMaxFreq(context, spec.policy, spec.maxFreqMhz)
            setClusterMinFreq(context, spec.policy, spec.minFreqMhz)
            setClusterGovernor(context, spec.policy, spec.defaultGovernor)
        }
        // The setters above store the defaults and core states, so the prefs are cleared after them.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        syncPowerHalFreqs(context)
        // Only sconfig is reset; boost is not written here.
        writeLine(THERMAL_SCONFIG_PATH, "0")
        Log.d(TAG, "Restored all CPU clusters and cores to defaults")
    }

    /**
     * Reapply persisted settings.
     */
    fun applyPersistedSettings(context: Context) {
        if (isAnyClusterLocked(context) || isCustomRangeActive(context)) {
            unlockThermalBoost()
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only cores with a stored state are touched. Core 0 is never written.
        for (c in 1..7) {
            if (prefs.contains("core_online_$c")) {
                val online = prefs.getBoolean("core_online_$c", true)
                writeLine("/sys/devices/system/cpu/cpu$c/online", if (online) "1" else "0")
            }
        }
        for (spec in CLUSTERS) {
            // The governor is written before the frequencies, and an empty stored name is skipped.
            prefs.getString("gov_policy_${spec.policy}", null)?.let {
                if (it.isNotEmpty()) {
                    writeLine("/sys/devices/system/cpu/cpufreq/policy${spec.policy}/scaling_governor", it)
                }
            }
            val max = prefs.getInt("max_freq_policy_${spec.policy}", -1)
            val min = prefs.getInt("min_freq_policy_${spec.policy}", -1)
            // Max is written before min, as in setClusterRange. A value of 0 or less means nothing
            // is stored for that side.
            if (max > 0) writeLine("/sys/devices/system/cpu/cpufreq/policy${spec.policy}/scaling_max_freq", (max * 1000).toString())
            if (min > 0) writeLine("/sys/devices/system/cpu/cpufreq/policy${spec.policy}/scaling_min_freq", (min * 1000).toString())
        }
        syncPowerHalFreqs(context)
    }
}
