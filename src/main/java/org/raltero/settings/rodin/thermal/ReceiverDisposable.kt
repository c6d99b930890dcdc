/*
 * Unregisters the given broadcast receiver from its context when the owning Compose disposable
 * effect is disposed.
 */
package org.raltero.settings.rodin.thermal

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
