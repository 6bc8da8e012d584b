/*
 * Records each window state change's package with its wall time and triggers a guard evaluation
 * for that package. The companion fields share this record so the foreground detector can prefer
 * it while it is fresh, and isEnabled checks secure settings for this service.
 */
package com.beldeza.app

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

class GuardAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString()?.takeIf { it.isNotBlank() } ?: return
        recentForegroundPackage = packageName
        recentForegroundAt = System.currentTimeMillis()
        GuardController.evaluate(this, packageName)
    }

    override fun onInterrupt() = Unit

    companion object {
        @Volatile private var recentForegroundPackage: String? = null
        @Volatile private var recentForegroundAt: Long = 0L

        fun recentPackage(nowMillis: Long): String? {
            val packageName = recentForegroundPackage ?: return null
            val age = nowMillis - recentForegroundAt
            // A negative age, as after the wall clock moves back, yields null; a package exactly
            // 6000 ms old still counts.
            return packageName.takeIf { age in 0..6_000L }
        }

        fun isEnabled(context: Context): Boolean {
            val component = ComponentName(context, GuardAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // The setting holds colon-separated flattened component names, matched here ignoring
            // case.
            return enabled.split(':').any { it.equals(component.flattenToString(), ignoreCase = true) }
        }
    }
}
