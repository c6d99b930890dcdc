/*
 * Provides a Quick Settings tile that, on each listening start, shows as inactive with the app's
 * title and summary. Tapping it opens XiaomiPartsActivity and collapses the shade.
 */
package org.raltero.settings.rodin

import android.app.PendingIntent
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class XiaomiPartsTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()

        qsTile?.run {
            state = Tile.STATE_INACTIVE
            label = getString(R.string.xiaomi_parts_title)
            subtitle = getString(R.string.xiaomi_parts_summary)
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()

        val intent = Intent(this, XiaomiPartsActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        )

        // FLAG_IMMUTABLE satisfies the platform's mutability requirement for PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes any existing intent with request code 0.
        startActivityAndCollapse(
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }
}
