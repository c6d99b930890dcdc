package org.raltero.settings.rodin.touchsampling

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Applies the stored touch sampling rate when started, as at boot, then stops. */
class TouchSamplingService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TouchSampling.applyRate(TouchSampling.getStoredRate(this))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
