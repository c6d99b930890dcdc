package org.raltero.settings.rodin.profiles

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import org.raltero.settings.rodin.gpu.GpuController
import org.raltero.settings.rodin.monitor.CpuController
import org.raltero.settings.rodin.touchsampling.TouchSampling
import org.raltero.settings.rodin.utils.lastResumedPackage
import org.raltero.settings.rodin.utils.writeLine

/**
 * Follows the app in the foreground through usage events. While that app's profile is enabled,
 * each of its values that is not "default" is in force; any other app gets back what was in force
 * before.
 */
class PerAppProfileService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var foreground: String? = null
    // The fields the profile in force has changed; empty while the global settings are in force.
    private val changed = mutableSetOf<String>()
    // The peak and minimum refresh-rate settings as they were before a profile changed them.
    private var savedRefresh: Pair<String?, String?>? = null

    private val poll = object : Runnable {
        override fun run() {
            // No resumed event in the window means the same app is still in front.
            val pkg = lastResumedPackage(this@PerAppProfileService)
            if (pkg != null && pkg != foreground) {
                foreground = pkg
                applyProfile(pkg)
            }
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        handler.post(poll)
    }

    // Each start, including every notifyProfileChanged, re-applies for the app in front.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        applyProfile(foreground)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        restoreGlobal()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun applyProfile(pkg: String?) {
        restoreGlobal()
        val prefs = getSharedPreferences("per_app_profiles", Context.MODE_PRIVATE)
        if (pkg == null || !prefs.getBoolean("profile_${pkg}_enabled", false)) return
        for (field in listOf("refresh", "touch", "perf", "gpu")) {
            val value = prefs.getString("profile_${pkg}_$field", "default") ?: "default"
            if (value == "default") continue
            when (field) {
                "refresh" -> {
                    savedRefresh = Settings.System.getString(contentResolver, PEAK_REFRESH_RATE) to
                        Settings.System.getString(contentResolver, MIN_REFRESH_RATE)
                    putRefresh(value, value)
                }
                "touch" -> TouchSampling.applyRate(value)
                "perf" -> writeGovernors {
                    when (value) {
                        "battery" -> "powersave"
                        "balanced" -> "schedutil"
                        else -> "performance"
                    }
                }
                "gpu" -> GpuController.applyMode(
                    when (value) {
                        "battery" -> GpuController.GpuMode.BATTERY_SAVER
                        "balanced" -> GpuController.GpuMode.STOCK_BALANCED
                        "gaming" -> GpuController.GpuMode.GAMING_DYNAMIC
                        else -> GpuController.GpuMode.EXTREME_BEAST
                    }
                )
            }
            changed += field
        }
    }

    /** Puts back what the profile in force changed: the stored settings, the refresh rates as they were. */
    private fun restoreGlobal() {
        savedRefresh?.let { (peak, min) -> putRefresh(peak, min) }
        if ("touch" in changed) TouchSampling.applyRate(TouchSampling.getStoredRate(this))
        if ("perf" in changed) {
            // A cluster with no stored governor gets its default one back.
            writeGovernors { it.defaultGovernor }
            CpuController.applyPersistedSettings(this)
        }
        if ("gpu" in changed) GpuController.applyMode(GpuController.getSelectedMode(this))
        savedRefresh = null
        changed.clear()
    }

    private fun putRefresh(peak: String?, min: String?) {
        Settings.System.putString(contentResolver, PEAK_REFRESH_RATE, peak)
        Settings.System.putString(contentResolver, MIN_REFRESH_RATE, min)
    }

    // The same node CpuController writes, without touching its stored governors.
    private fun writeGovernors(governor: (CpuController.ClusterSpec) -> String) {
        for (spec in CpuController.CLUSTERS) {
            writeLine("/sys/devices/system/cpu/cpufreq/policy${spec.policy}/scaling_governor", governor(spec))
        }
    }

    companion object {
        private const val POLL_INTERVAL_MS = 1000L
        private const val PEAK_REFRESH_RATE = "peak_refresh_rate"
        private const val MIN_REFRESH_RATE = "min_refresh_rate"

        /** Makes the service re-apply for the app in front at once. */
        fun notifyProfileChanged(context: Context) {
            context.startService(Intent(context, PerAppProfileService::class.java))
        }
    }
}
