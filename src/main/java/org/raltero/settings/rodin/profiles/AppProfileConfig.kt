package org.raltero.settings.rodin.profiles

/**
 * Per-app performance configuration.
 * The profile fields default to "default".
 */
data class AppProfileConfig(
    val packageName: String,
    val label: String,
    val perfProfile: String = "default",
    val refreshRate: String = "default",
    val touchSampling: String = "default",
    val gpuProfile: String = "default",
)
