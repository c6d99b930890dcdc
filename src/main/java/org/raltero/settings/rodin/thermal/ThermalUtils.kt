package org.raltero.settings.rodin.thermal

import android.content.Context
import android.content.Intent
import android.os.UserHandle
import androidx.annotation.StringRes
import org.raltero.settings.rodin.R

/**
 * The thermal settings: whether per-app thermal profiles are on, and the profile of each app.
 * The screen and ThermalService share this store.
 */
class ThermalUtils private constructor(private val context: Context) {

    /**
     * The thermal profiles the app offers. Each id is the value the thermal node
     * (/sys/devices/virtual/thermal/thermal_message/sconfig) takes.
     */
    enum class ThermalState(val id: Int, @StringRes val label: Int) {
        DEFAULT(0, R.string.thermal_state_default),
        PERFORMANCE(6, R.string.thermal_state_performance),
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Package name to profile id; the file holds nothing else.
    private val appPrefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)

    /** Stored; turning it on starts ThermalService and turning it off stops it. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLED, value).apply()
            if (value) startService() else context.stopService(Intent(context, ThermalService::class.java))
        }

    /** The profile id of every app that has one. */
    val appProfiles: Map<String, Int>
        get() = appPrefs.all.mapValues { it.value as Int }

    fun setProfile(packageName: String, id: Int) {
        appPrefs.edit().putInt(packageName, id).apply()
    }

    fun removeProfile(packageName: String) {
        appPrefs.edit().remove(packageName).apply()
    }

    fun resetProfiles() {
        appPrefs.edit().clear().apply()
    }

    fun startService() {
        context.startServiceAsUser(Intent(context, ThermalService::class.java), UserHandle.CURRENT)
    }

    companion object {
        private const val PREFS_NAME = "thermal_settings"
        private const val APP_PREFS_NAME = "thermal_app_profiles"
        private const val KEY_ENABLED = "thermal_enabled"

        private var instance: ThermalUtils? = null

        // One instance for the application context it was made with.
        @Synchronized
        fun getInstance(context: Context): ThermalUtils =
            instance?.takeIf { it.context === context.applicationContext }
                ?: ThermalUtils(context.applicationContext).also { instance = it }
    }
}
