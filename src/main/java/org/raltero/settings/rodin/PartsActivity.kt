/*
 * Hosts the settings UI: on creation it draws edge to edge over a black background and starts the
 * color service. If enabled, it also starts the thermal service, then sets the Compose content to
 * the themed navigation host.
 */
package org.raltero.settings.rodin

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.UserHandle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import org.raltero.settings.rodin.display.ColorService
import org.raltero.settings.rodin.thermal.ThermalUtils
import org.raltero.settings.rodin.ui.XiaomiPartsTheme

open class PartsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.decorView.setBackgroundColor(Color.BLACK)

        // Failures here are dropped without logging, so the screen still opens if a service cannot
        // start.
        runCatching {
            startServiceAsUser(Intent(this, ColorService::class.java), UserHandle.CURRENT)
        }

        runCatching {
            val tu = ThermalUtils.getInstance(this)
            if (tu.enabled) tu.startService()
        }

        setContent {
            XiaomiPartsTheme {
                PartsNavHost()
            }
        }
    }
}
