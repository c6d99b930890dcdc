package org.raltero.settings.rodin.utils

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * The app whose activity was last resumed in the past minute, from usage events; null when none
 * was, that is, the app in front has not changed. ACTIVITY_RESUMED has the value of
 * MOVE_TO_FOREGROUND.
 */
fun lastResumedPackage(context: Context): String? {
    val now = System.currentTimeMillis()
    val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val events = usageStats.queryEvents(now - 60_000L, now)
    val event = UsageEvents.Event()
    var pkg: String? = null
    while (events.getNextEvent(event)) {
        if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) pkg = event.packageName
    }
    return pkg
}
