/*
 * Shows the touch sampling screen under another name, forwarding onBack unchanged.
 */
package org.raltero.settings.rodin.touchsampling

import androidx.compose.runtime.Composable

@Composable
fun TouchBoostScreen(onBack: () -> Unit) {
    TouchSamplingScreen(onBack)
}
