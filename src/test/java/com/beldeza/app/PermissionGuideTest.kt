/*
 * Tests the permission guide: its status lines, its settings buttons, the refresh on return, and
 * the saved done flag. It also checks that the brand section follows the device's manufacturer and
 * brand. Finally, it tests PermissionPolicy and PermissionStatusReader directly with chosen
 * snapshots and system states.
 */
package com.beldeza.app

import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.beldeza.app.TestSupport.app
import com.beldeza.app.TestSupport.grant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PermissionGuideTest {
    @Before
    fun setUp() = TestSupport.newProcess()

    @Test
    fun guideFollowsTheDeviceOpensSettingsAndRecordsDone() {
        // With usage access off and accessibility on, exactly one required item appears in the
        // summary.
        grant(usageAccess = false, accessibility = true)
        val controller = Robolectric.buildActivity(PermissionGuideActivity::class.java).setup()
        val guide = controller.get()
        fun text(id: Int) = guide.findViewById<TextView>(id).text.toString()
        assertTrue(text(R.id.tvGuideSummary).startsWith("✗ 还缺：使用情况访问"))
        assertTrue(text(R.id.tvGuideUsageStatus).endsWith("未开启"))
        assertTrue(text(R.id.tvGuideAccessibilityStatus).endsWith("已开启"))
        // The default build is not in xiaomiBrands, so the section stays hidden.
        assertEquals(View.GONE, guide.findViewById<View>(R.id.xiaomiGuideSection).visibility)

        guide.findViewById<Button>(R.id.btnGuideUsage).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.action)
        // The intent carries this app's package URI, so the settings page opens on this app's
        // entry.
        assertEquals("package:${app.packageName}", opened.dataString)

        // Back from the settings page, the guide checks again.
        grant()
        // Pausing and resuming runs onResume, which calls refresh with the permissions now
        // granted.
        controller.pause().resume()
        assertTrue(text(R.id.tvGuideUsageStatus).endsWith("已开启"))
        assertTrue(text(R.id.tvGuideSummary).startsWith("✓"))

        guide.findViewById<Button>(R.id.btnGuideDone).performClick()
        // The flag is read from the file right after the click, which commit makes possible.
        assertTrue(app.getSharedPreferences("beldeza_rules", 0).getBoolean("permission_guide_seen_v040", false))
        assertTrue(guide.isFinishing)
    }

    @Test
    fun xiaomiSectionShowsOnXiaomiFamilyDevices() {
        // Either value alone would match; both are set here.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        val guide = Robolectric.buildActivity(PermissionGuideActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.xiaomiGuideSection).visibility)
        guide.findViewById<Button>(R.id.btnGuideXiaomiAutostart).performClick()
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun policyNamesWhatIsMissingAndWhatIsRecommended() {
        // Both required items are missing, and all three recommendations apply, including the
        // brand one that is always listed when xiaomiFamily is true.
        val none = PermissionPolicy.assess(PermissionSnapshot(false, false, false, false, true))
        assertEquals(false, none.monitoringReady)
        assertEquals(listOf("使用情况访问", "童护辅助服务"), none.missingRequired)
        assertEquals(3, none.recommendedActions.size)
        val ready = PermissionPolicy.assess(PermissionSnapshot(true, true, true, true, false))
        // With everything granted and xiaomiFamily false, both lists are empty.
        assertEquals(PermissionAssessment(true, emptyList(), emptyList()), ready)
        // The optional ones never hold monitoring back.
        assertTrue(PermissionPolicy.assess(PermissionSnapshot(true, true, false, false, true)).monitoringReady)

        grant()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Battery exemption and POST_NOTIFICATIONS are set first, so all four permission flags
        // read true.
        assertEquals(PermissionSnapshot(true, true, true, true, false), PermissionStatusReader.read(app))
        // Denying only POST_NOTIFICATIONS is enough to turn the notifications flag false.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(false, PermissionStatusReader.read(app).notifications)
    }
}
