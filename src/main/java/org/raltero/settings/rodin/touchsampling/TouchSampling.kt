package org.raltero.settings.rodin.touchsampling

import android.content.Context
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.writeLine

/**
 * The touch panel's sampling rate. Rates are stored and passed around by their option's label
 * ("default", "240", "480", "1000"), the same strings the per-app profiles store.
 */
object TouchSampling {

    private const val PREFS_NAME = "touch_sampling"
    private const val KEY_RATE = "touch_sampling_rate"

    // The panel takes the option's profile number, not the rate in Hz.
    private const val TOUCH_RATE_PATH = "/sys/devices/virtual/touch/touch_dev/bump_sample_rate"

    val OPTIONS = listOf(
        TouchRateOption(0, R.string.touch_sampling_default_title, R.string.touch_sampling_default_desc, "default"),
        TouchRateOption(1, R.string.touch_sampling_240_title, R.string.touch_sampling_240_desc, "240"),
        TouchRateOption(2, R.string.touch_sampling_480_title, R.string.touch_sampling_480_desc, "480"),
        TouchRateOption(3, R.string.touch_sampling_1000_title, R.string.touch_sampling_1000_desc, "1000"),
    )

    /** The stored rate's label; "default" when none has been chosen. */
    fun getStoredRate(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_RATE, "default") ?: "default"

    fun setStoredRate(context: Context, option: TouchRateOption) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_RATE, option.label).apply()
        applyRate(option.label)
    }

    /** Writes the profile number of the option with this label to the panel. */
    fun applyRate(label: String): Boolean =
        writeLine(TOUCH_RATE_PATH, OPTIONS.first { it.label == label }.profile.toString())
}
