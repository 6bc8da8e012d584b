/*
 * Gathers into one PermissionSnapshot the five facts that PermissionPolicy judges: usage access as
 * reported by ForegroundAppDetector, whether GuardAccessibilityService is enabled, whether notices
 * can be posted, whether the app is exempt from battery optimization, and whether the device's
 * maker or brand is in xiaomiBrands. Every call to read asks the system again, and nothing is
 * cached.
 */
package com.beldeza.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * What the device grants the app at one moment.
 */
data class PermissionSnapshot(
    val usageAccess: Boolean,
    val accessibility: Boolean,
    val notifications: Boolean,
    val batteryUnrestricted: Boolean,
    val xiaomiFamily: Boolean
)

object PermissionStatusReader {
    /**
     * The entries are lowercase because both build fields are lowercased before the check. Either
     * field matching is enough; for example, a manufacturer reported as "Redmi" becomes "redmi"
     * and matches.
     */
    private val xiaomiBrands = setOf("xiaomi", "redmi", "poco")

    fun read(context: Context): PermissionSnapshot = PermissionSnapshot(
        usageAccess = ForegroundAppDetector(context).hasUsageAccess(),
        accessibility = GuardAccessibilityService.isEnabled(context),
        // Notices are posted only when both the app's notifications and, from Android 13,
        // POST_NOTIFICATIONS are allowed (see NotificationHelper).
        notifications = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED),
        batteryUnrestricted = context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName),
        xiaomiFamily = Build.MANUFACTURER.lowercase() in xiaomiBrands || Build.BRAND.lowercase() in xiaomiBrands
    )
}
