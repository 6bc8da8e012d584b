package com.beldeza.app

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Application
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/** Shared steps of the tests: the app, its process-wide state, the device's permissions. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric keeps one class loader for all tests, so the app's process-wide state of one
     * test would reach the next; a new process starts without it.
     */
    fun newProcess() {
        ReflectionHelpers.setStaticField(GuardController::class.java, "foregroundDetector", null)
        ReflectionHelpers.setStaticField(GuardController::class.java, "parentSetupUntilElapsed", 0L)
        ReflectionHelpers.setStaticField(LockActivity::class.java, "visible", false)
        ReflectionHelpers.setStaticField(LockActivity::class.java, "lastLaunchAt", 0L)
        ReflectionHelpers.setStaticField(LockActivity::class.java, "lastParentAuthenticationAt", 0L)
        ReflectionHelpers.setStaticField(GuardAccessibilityService::class.java, "recentForegroundPackage", null)
    }

    /**
     * Robolectric's wall clock is the real one while the service's ticks run on its fake clock, so
     * the lock page's launch throttle (on the wall clock) is passed by hand, as if its 2 s were over.
     */
    fun lockThrottleOver() = ReflectionHelpers.setStaticField(LockActivity::class.java, "lastLaunchAt", 0L)

    fun grant(usageAccess: Boolean = true, accessibility: Boolean = true) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
            if (usageAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (accessibility) "${app.packageName}/${GuardAccessibilityService::class.java.name}" else ""
        )
    }

    fun idle(duration: Duration = Duration.ZERO) {
        if (duration.isZero) shadowOf(Looper.getMainLooper()).idle()
        else shadowOf(Looper.getMainLooper()).idleFor(duration)
    }

    fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Types each value into the dialog's PIN fields in order and presses its positive button. */
    fun answer(dialog: AlertDialog, vararg values: String): List<EditText> {
        val fields = editTexts(shadowOf(dialog).view)
        values.forEachIndexed { index, value -> fields[index].setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return fields
    }

    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
