/*
 * Tests MainActivity's parent settings after the PIN is entered: choosing allowed apps from the
 * launcher apps installed, the daily limit bar, the reminders switch, locking the settings again,
 * and the conditions for starting control. setUp sets the PIN and marks the permission guide as
 * seen, so that MainActivity does not open it. unlockedMain opens the activity and answers the PIN
 * dialog. Each assertion reads GuardStateStore or its preferences, which shows that every change
 * is saved at once.
 */
package com.beldeza.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.beldeza.app.TestSupport.answer
import com.beldeza.app.TestSupport.app
import com.beldeza.app.TestSupport.grant
import com.beldeza.app.TestSupport.idle
import com.beldeza.app.TestSupport.latestDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParentSettingsTest {
    /**
     * GuardStateStore reads this same file, as the allowedPackages and dailyLimitMinutes checks
     * confirm.
     */
    private val prefs get() = app.getSharedPreferences("beldeza_rules", 0)

    @Before
    fun setUp() {
        TestSupport.newProcess()
        PinStore(app).set("1234")
        prefs.edit().putBoolean("permission_guide_seen_v040", true).commit()
    }

    private fun unlockedMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        answer(latestDialog(), "1234")
        return activity
    }

    /**
     * A launcher intent filter is registered with the package, since that is what makes the app
     * appear in the chooser under its label.
     */
    private fun installLauncherApp(packageName: String, label: String) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        val component = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    @Test
    fun parentChoosesAppsLimitAndReminders() {
        installLauncherApp("com.example.reader", "Reader")
        val activity = unlockedMain()
        activity.findViewById<Button>(R.id.btnChooseApp).performClick()
        val choice = latestDialog()
        assertEquals(listOf("Reader"), shadowOf(choice).items.map { it.toString() })
        // Checks the first item; the change takes effect only when the positive button is pressed.
        shadowOf(choice).clickOnItem(0)
        choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(setOf("com.example.reader"), GuardStateStore(app).allowedPackages())
        assertTrue(activity.findViewById<TextView>(R.id.tvAllowedApps).text.contains("Reader"))

        val seek = activity.findViewById<SeekBar>(R.id.seekDailyLimit)
        // A single key press moves the bar through its listener, which saves the new value
        // straight away.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(seek.progress > 120)
        assertEquals(seek.progress, GuardStateStore(app).dailyLimitMinutes())
        assertEquals("每日可用 ${seek.progress} 分钟", activity.findViewById<TextView>(R.id.tvDailyLimit).text)

        val reminders = activity.findViewById<SwitchCompat>(R.id.switchReminders)
        reminders.performClick()
        // The default is true, so false proves the click was saved.
        assertFalse(prefs.getBoolean("reminders_enabled", true))

        // Locked again, the settings take no input.
        activity.findViewById<Button>(R.id.btnParentUnlock).performClick()
        assertFalse(reminders.isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.btnControl).isEnabled)
    }

    @Test
    fun controlStartsOnlyWithAppsAndBothPermissions() {
        // Usage access is granted and accessibility is not, so only one required permission is
        // missing.
        grant(usageAccess = true, accessibility = false)
        val activity = unlockedMain()
        val control = activity.findViewById<Button>(R.id.btnControl)
        control.performClick()
        // Apps are checked before permissions: with none allowed, only a toast appears and no
        // dialog.
        assertEquals("请先选择至少一个允许使用的应用", ShadowToast.getTextOfLatestToast())
        assertFalse(GuardStateStore(app).isActive())

        prefs.edit().putStringSet("allowed_packages", setOf("com.example.reader")).commit()
        control.performClick()
        val missing = latestDialog()
        // The dialog names only the permission that is missing.
        assertEquals("还缺 童护辅助服务。完成后页面会自动复检。", shadowOf(missing).message.toString())
        assertFalse(GuardStateStore(app).isActive())
        // The positive button sends the parent to the permission guide.
        missing.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(
            PermissionGuideActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className
        )

        grant()
        control.performClick()
        assertTrue(GuardStateStore(app).isActive())
        // Starting control also starts MonitorService and changes the button into a stop button.
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.stop_control), control.text)

        control.performClick()
        assertFalse(GuardStateStore(app).isActive())
        // A second click turns control off and stops the service.
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun deviceOwnerStartsControlWithoutThePermissions() {
        // As device owner, control starts even without either required permission.
        grant(usageAccess = false, accessibility = false)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, BeldeZaAdminReceiver::class.java))
        prefs.edit().putStringSet("allowed_packages", setOf("com.example.reader")).commit()
        unlockedMain().findViewById<Button>(R.id.btnControl).performClick()
        assertTrue(GuardStateStore(app).isActive())
    }
}
