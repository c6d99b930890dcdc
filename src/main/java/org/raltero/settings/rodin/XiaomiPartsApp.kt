package org.raltero.settings.rodin

import android.app.Application

import com.google.android.material.color.DynamicColors

/**
 * Marmot-Parts application. Applies Material You dynamic colours to
 * activities where available.
 */
class XiaomiPartsApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Registers before any activity starts; it does nothing where dynamic colour is
        // unavailable.
        DynamicColors.applyToActivitiesIfAvailable(this)
    }
}
