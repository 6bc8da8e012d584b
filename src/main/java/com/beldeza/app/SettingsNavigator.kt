/*
 * Opens the system settings screens for the permissions and device settings the app depends on,
 * including pages specific to Xiaomi devices. Each public function lists candidate intents from
 * most specific to most general. openFirst tries them in order until one launches, and the app's
 * own details page is the last resort. The Boolean tells the caller whether any screen opened.
 */
package com.beldeza.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object SettingsNavigator {
    fun openUsageAccess(context: Context): Boolean = openFirst(
        context,
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:${context.packageName}")),
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
        appDetails(context)
    )

    fun openAccessibility(context: Context): Boolean = openFirst(
        context,
        Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS").apply {
            data = Uri.parse("package:${context.packageName}")
            putExtra(
                "android.intent.extra.COMPONENT_NAME",
                ComponentName(context, GuardAccessibilityService::class.java)
            )
        },
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
        appDetails(context)
    )

    fun openNotifications(context: Context): Boolean = openFirst(
        context,
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        appDetails(context)
    )

    fun openBattery(context: Context): Boolean = openFirst(
        context,
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        appDetails(context)
    )

    fun openXiaomiAutostart(context: Context): Boolean = openFirst(
        context,
        Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        ),
        appDetails(context)
    )

    fun openXiaomiAppPermissions(context: Context): Boolean = openFirst(
        context,
        Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            // The package name is sent under both extra keys, so the editor finds it under either
            // name.
            putExtra("extra_pkgname", context.packageName)
            putExtra("package_name", context.packageName)
        },
        appDetails(context)
    )

    fun openAppDetails(context: Context): Boolean = openFirst(context, appDetails(context))

    private fun appDetails(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    /**
     * any stops at the first intent that starts without throwing. Any exception counts as a
     * failure and moves on to the next candidate, so the result is false only when every candidate
     * throws.
     */
    private fun openFirst(context: Context, vararg candidates: Intent): Boolean =
        candidates.any { intent -> runCatching { context.startActivity(intent) }.isSuccess }
}
