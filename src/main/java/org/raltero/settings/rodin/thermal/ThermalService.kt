/*
 * Runs a self-rescheduling poll on the main looper from onCreate until onDestroy, asking
 * lastResumedPackage for the foreground app about once a second. The node is written only when
 * that package changes. A profile changed for the app already in front therefore takes effect the
 * next time it comes to the foreground. The companion's getAppList pairs each stored profile with
 * the label the package manager gives it.
 */
package org.raltero.settings.rodin.thermal

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.raltero.settings.rodin.thermal.ThermalUtils.ThermalState
import org.raltero.settings.rodin.utils.lastResumedPackage
import org.raltero.settings.rodin.utils.writeLine

/**
 * Follows the app in the foreground and writes its thermal profile to the thermal node; an app
 * with no profile gets the default one.
 */
class ThermalService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var foregroundPackage: String? = null

    private val poll = object : Runnable {
        override fun run() {
            update()
            // Posting the next run after update finishes keeps runs one interval apart, with no
            // overlap.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        handler.post(poll)
    }

    override fun onDestroy() {
        // Removing the pending callback ends the chain; without it the poll would keep running
        // after the service is gone.
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun update() {
        val pkg = lastResumedPackage(this)
        if (pkg == null || pkg == foregroundPackage) return
        foregroundPackage = pkg
        val id = ThermalUtils.getInstance(this).appProfiles[pkg] ?: ThermalState.DEFAULT.id
        // Example: an app stored with PERFORMANCE writes "6", and one with no entry writes "0".
        writeLine(THERMAL_SCONFIG_PATH, id.toString())
    }

    companion object {
        private const val THERMAL_SCONFIG_PATH = "/sys/devices/virtual/thermal/thermal_message/sconfig"
        private const val POLL_INTERVAL_MS = 1000L

        /** The apps that have a profile, labelled by the package manager. */
        fun getAppList(context: Context): List<AppThermalEntry> {
            val pm = context.packageManager
            return ThermalUtils.getInstance(context).appProfiles.map { (pkg, id) ->
                AppThermalEntry(pkg, pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(), id)
            }
        }
    }
}
