package org.raltero.settings.rodin.display

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Started at boot and at app start; it holds no work and can't be bound. */
class ColorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
