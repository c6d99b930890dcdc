package org.raltero.settings.rodin.thermal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

// Tracks whether the device is plugged into a power source.
internal class ThermalPluggedReceiver(private val isCharging: MutableState<Boolean>) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing or zero "plugged" extra means on battery; any nonzero source counts as
        // charging.
        isCharging.value = intent.getIntExtra("plugged", 0) != 0
    }
}
