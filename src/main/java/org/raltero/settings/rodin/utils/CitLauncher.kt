package org.raltero.settings.rodin.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Starts the diagnostics activities of the phone's CIT app. Each launch returns false when the
 * activity is not installed, so the caller can tell the user.
 */
object CitLauncher {
    private const val CIT_PACKAGE = "com.miui.cit"

    fun launchFingerprintCalibration(context: Context) =
        launch(context, "$CIT_PACKAGE.fingerprint.FingerprintCalibrationActivity")

    fun launchSpeakerCalibration(context: Context) =
        launch(context, "$CIT_PACKAGE.audio.SpeakerCalibrationActivity")

    fun launchCit(context: Context) = launch(context, "$CIT_PACKAGE.home.CitHomeActivity")

    private fun launch(context: Context, activity: String): Boolean {
        val intent = Intent().setComponent(ComponentName(CIT_PACKAGE, activity))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context.packageManager.resolveActivity(intent, 0) == null) return false
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
