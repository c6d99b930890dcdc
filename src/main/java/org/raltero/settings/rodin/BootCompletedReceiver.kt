/*
 * Brings device tuning back after a restart: on the locked-boot-completed broadcast it starts the
 * color, thermal, touch-sampling and per-app profile services, reapplies stored CPU, GPU and ZRAM
 * settings, then overrides the default display's HDR types. Each step runs in its own runCatching,
 * so a failure is logged and the later steps still run. The order of the steps is fixed, but no
 * step uses another step's result.
 */
package org.raltero.settings.rodin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.UserHandle
import android.util.Log
import android.view.Display
import org.raltero.settings.rodin.display.ColorService
import org.raltero.settings.rodin.gpu.GpuController
import org.raltero.settings.rodin.monitor.CpuController
import org.raltero.settings.rodin.profiles.PerAppProfileService
import org.raltero.settings.rodin.thermal.ThermalUtils
import org.raltero.settings.rodin.touchsampling.TouchSamplingService
import org.raltero.settings.rodin.zram.ZramController

class BootCompletedReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
        /**
         * Read once when the companion object is initialized, so a later change to the log level
         * only takes effect in a new process.
         */
        private val DEBUG = Log.isLoggable(TAG, Log.DEBUG)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored. This broadcast arrives after boot but before the user
        // unlocks, so the work below runs early.
        if (intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return
        if (DEBUG) Log.d(TAG, "LOCKED_BOOT_COMPLETED received")
        onLockedBootCompleted(context)
    }

    private fun onLockedBootCompleted(context: Context) {
        runCatching {
            context.startServiceAsUser(Intent(context, ColorService::class.java), UserHandle.CURRENT)
        }.onFailure { Log.e(TAG, "Failed to start ColorService", it) }

        runCatching {
            val thermalUtils = ThermalUtils.getInstance(context)
            // The thermal service is started only when its enabled flag is set; otherwise this
            // block does nothing.
            if (thermalUtils.enabled) thermalUtils.startService()
        }.onFailure { Log.e(TAG, "Failed to start ThermalService", it) }

        runCatching {
            context.startServiceAsUser(Intent(context, TouchSamplingService::class.java), UserHandle.CURRENT)
        }.onFailure { Log.e(TAG, "Failed to start TouchSamplingService", it) }

        runCatching {
            context.startServiceAsUser(Intent(context, PerAppProfileService::class.java), UserHandle.CURRENT)
        }.onFailure { Log.e(TAG, "Failed to start PerAppProfileService", it) }

        runCatching { CpuController.applyPersistedSettings(context) }
            .onFailure { Log.e(TAG, "Failed to apply CPU settings", it) }

        runCatching { GpuController.applyPersistedSettings(context) }
            .onFailure { Log.e(TAG, "Failed to apply GPU settings", it) }

        runCatching { ZramController.applyPersistedSettings(context) }
            .onFailure { Log.e(TAG, "Failed to apply ZRAM settings", it) }

        runCatching {
            val displayManager = context.getSystemService(DisplayManager::class.java)
            // A null DisplayManager skips the override without an error; otherwise the default
            // display is told to report these four HDR types.
            displayManager?.overrideHdrTypes(
                Display.DEFAULT_DISPLAY,
                intArrayOf(
                    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION,
                    Display.HdrCapabilities.HDR_TYPE_HDR10,
                    Display.HdrCapabilities.HDR_TYPE_HLG,
                    Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS
                )
            )
        }.onFailure { Log.e(TAG, "Failed to override HDR types", it) }
    }
}
