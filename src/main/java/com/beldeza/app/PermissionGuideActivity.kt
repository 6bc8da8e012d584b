/*
 * Shows which permissions the app holds and offers buttons that open the matching settings pages
 * through SettingsNavigator. refresh reads a PermissionStatusReader snapshot, hands it to
 * PermissionPolicy.assess, and writes out a summary, one line per permission, the visibility of
 * the brand section, and the time of the check. refresh runs on every onResume and whenever the
 * refresh button is pressed. The done button saves a flag in GuardStateStore's preferences and
 * then closes the guide.
 */
package com.beldeza.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

class PermissionGuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_guide)
        bind(R.id.btnGuideUsage) { SettingsNavigator.openUsageAccess(this) }
        bind(R.id.btnGuideAccessibility) { SettingsNavigator.openAccessibility(this) }
        bind(R.id.btnGuideNotifications) { SettingsNavigator.openNotifications(this) }
        bind(R.id.btnGuideBattery) { SettingsNavigator.openBattery(this) }
        bind(R.id.btnGuideXiaomiAutostart) { SettingsNavigator.openXiaomiAutostart(this) }
        bind(R.id.btnGuideXiaomiPermissions) { SettingsNavigator.openXiaomiAppPermissions(this) }
        bind(R.id.btnGuideRefresh) { refresh() }
        bind(R.id.btnGuideDone) {
            // commit writes to disk synchronously before finish, so the flag is already stored
            // when the next screen reads those preferences.
            getSharedPreferences(GuardStateStore.PREFS, MODE_PRIVATE).edit()
                .putBoolean("permission_guide_seen_v040", true)
                .commit()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checks again on every return, such as from a settings page the guide opened.
        refresh()
    }

    private fun refresh() {
        val snapshot = PermissionStatusReader.read(this)
        val assessment = PermissionPolicy.assess(snapshot)
        text(R.id.tvGuideSummary, buildString {
            // When monitoringReady is false, the summary lists every missing required permission.
            // A second line appears only when there are recommendations; for example, with only
            // usage access missing, the summary names just that one.
            append(if (assessment.monitoringReady) "✓ 两项必需权限已就绪，可以开始管控" else "✗ 还缺：${assessment.missingRequired.joinToString("、")}")
            if (assessment.recommendedActions.isNotEmpty()) append("\n建议：${assessment.recommendedActions.joinToString("、")}")
        })
        text(R.id.tvGuideUsageStatus, status("使用情况访问（必需）", snapshot.usageAccess))
        text(R.id.tvGuideAccessibilityStatus, status("童护辅助服务（必需）", snapshot.accessibility))
        text(R.id.tvGuideNotificationStatus, status("通知提醒", snapshot.notifications))
        text(R.id.tvGuideBatteryStatus, status("忽略电池优化", snapshot.batteryUnrestricted))
        // GONE also removes the section's space from the layout, not only its content.
        findViewById<View>(R.id.xiaomiGuideSection).visibility = if (snapshot.xiaomiFamily) View.VISIBLE else View.GONE
        text(R.id.tvGuideLastChecked, "上次检查：${DateFormat.getTimeInstance().format(Date())}")
    }

    /**
     * The granted or missing marker always comes at the end of the line, which is what the tests
     * check with endsWith.
     */
    private fun status(name: String, granted: Boolean) = "$name：${if (granted) "✓ 已开启" else "✗ 未开启"}"

    private fun text(id: Int, value: String) {
        findViewById<TextView>(id).text = value
    }

    private fun bind(id: Int, action: () -> Unit) {
        findViewById<Button>(id).setOnClickListener { action() }
    }
}
