/*
 * Runs the parent screen of a usage guard. Every entry is gated behind a parent PIN. Once
 * unlocked, a parent can switch monitoring on or off, pick an allowlist of launchable apps, and
 * set a daily minute limit and a reminders switch. Settings are saved through GuardStateStore and
 * through raw SharedPreferences opened on the same file, then pushed to MonitorService,
 * GuardController, RuleScheduler and, for a device-owner install, the lock-task package list.
 * While the activity is started, a main-thread ticker re-reads the displayed guard state every
 * second. onStop clears entry authentication and re-locks the settings, so each return needs
 * authentication again.
 */
package com.beldeza.app

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var pinStore: PinStore
    private lateinit var guardStore: GuardStateStore
    /**
     * Opened under GuardStateStore.PREFS, so values written directly here, such as the daily
     * minutes and the allowed set, land in the file guardStore reads back.
     */
    private val prefs by lazy { getSharedPreferences(GuardStateStore.PREFS, MODE_PRIVATE) }

    private lateinit var status: TextView
    private lateinit var remaining: TextView
    private lateinit var liveState: TextView
    private lateinit var permissionState: TextView
    private lateinit var control: Button
    private lateinit var allowedApps: TextView
    private lateinit var chooseAppsButton: Button
    private lateinit var dailyLimit: SeekBar
    private lateinit var reminders: SwitchCompat
    private lateinit var parentState: TextView
    private lateinit var unlockButton: Button
    private lateinit var changePinButton: Button

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling ticker: each run posts itself again after 1000 ms. onStart removes any
     * pending copy before posting so only one chain runs, and onStop removes it.
     */
    private val uiRefresh = object : Runnable {
        override fun run() {
            refreshLiveState()
            uiHandler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Mirrors guardStore.isActive() and is re-read on every refresh, so it can change without any
     * action on this screen.
     */
    private var active = false
    /**
     * Every editing listener checks this flag itself, in addition to the views being disabled
     * while locked.
     */
    private var settingsUnlocked = false
    /**
     * Stops onResume from stacking a second entry dialog while one is already showing.
     */
    private var entryPromptVisible = false
    private var entryAuthenticated = false
    /**
     * The default of 120 is overwritten by loadRules before configureInputs first uses it.
     */
    private var dailyMinutes = 120

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        pinStore = PinStore(this)
        guardStore = GuardStateStore(this)
        bindViews()
        // Order matters: loadRules sets dailyMinutes before configureInputs copies it into the
        // seek bar, and both need the views bound by bindViews.
        loadRules()
        configureInputs()
        lockParentSettings()
        if (active) MonitorService.start(this)
    }

    override fun onStart() {
        super.onStart()
        uiHandler.removeCallbacks(uiRefresh)
        uiHandler.post(uiRefresh)
    }

    override fun onResume() {
        super.onResume()
        active = guardStore.isActive()
        if (active) MonitorService.start(this)
        refreshPermissionState()
        refreshLiveState()
        // Every app entry requires the same parent PIN used by child-management flows.
        unlockButton.post { ensureEntryAuthentication() }
    }

    override fun onStop() {
        uiHandler.removeCallbacks(uiRefresh)
        // Clearing this makes the next onResume run ensureEntryAuthentication again, so leaving
        // the screen always costs a new authentication.
        entryAuthenticated = false
        lockParentSettings()
        super.onStop()
    }

    private fun ensureEntryAuthentication() {
        // Returns without prompting when entry is already authenticated, a prompt is already
        // showing, or the activity is finishing.
        if (entryAuthenticated || entryPromptVisible || isFinishing) return
        // A true result from LockActivity skips the prompt. Otherwise a stored PIN is asked for,
        // and with no PIN stored the parent must create one, which also completes entry.
        if (LockActivity.consumeRecentParentAuthentication()) {
            completeEntryAuthentication()
        } else if (pinStore.hasPin()) {
            promptForPin(requireForEntry = true)
        } else {
            promptToSetPin(showAsPrimaryEntry = true)
        }
    }

    private fun bindViews() {
        status = findViewById(R.id.tvStatus)
        remaining = findViewById(R.id.tvRemaining)
        liveState = findViewById(R.id.tvLiveState)
        permissionState = findViewById(R.id.tvPermissionState)
        control = findViewById(R.id.btnControl)
        allowedApps = findViewById(R.id.tvAllowedApps)
        chooseAppsButton = findViewById(R.id.btnChooseApp)
        dailyLimit = findViewById(R.id.seekDailyLimit)
        reminders = findViewById(R.id.switchReminders)
        parentState = findViewById(R.id.tvParentState)
        unlockButton = findViewById(R.id.btnParentUnlock)
        changePinButton = findViewById(R.id.btnChangePin)
    }

    private fun configureInputs() {
        // Slider range is 15 to 240 minutes, and the listener clamps to the same bounds.
        dailyLimit.min = 15
        dailyLimit.max = 240
        dailyLimit.progress = dailyMinutes
        findViewById<TextView>(R.id.tvDailyLimit).text = getString(R.string.session_minutes, dailyMinutes)

        dailyLimit.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser filters out programmatic progress changes, such as the one loadRules
                // makes, so only a parent's drag is saved.
                if (fromUser && settingsUnlocked) {
                    dailyMinutes = progress.coerceIn(15, 240)
                    // commit writes synchronously, so the new limit is already stored when
                    // GuardController.evaluate runs on the next lines.
                    prefs.edit().putInt(GuardStateStore.KEY_DAILY_MINUTES, dailyMinutes).commit()
                    findViewById<TextView>(R.id.tvDailyLimit).text = getString(R.string.session_minutes, dailyMinutes)
                    GuardController.evaluate(this@MainActivity)
                    refreshLiveState()
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })

        // Reminders default to on when the key has never been written.
        reminders.isChecked = prefs.getBoolean("reminders_enabled", true)
        reminders.setOnCheckedChangeListener { _, checked ->
            if (!settingsUnlocked) return@setOnCheckedChangeListener
            prefs.edit().putBoolean("reminders_enabled", checked).commit()
        }
        control.setOnClickListener { toggleControl() }
        chooseAppsButton.setOnClickListener { chooseApps() }
        // The same button locks the settings when they are unlocked and asks for the PIN when they
        // are locked.
        unlockButton.setOnClickListener { if (settingsUnlocked) lockParentSettings() else promptForPin() }
        changePinButton.setOnClickListener { if (settingsUnlocked) promptToSetPin(changeMode = true) }
        findViewById<Button>(R.id.btnPermissionGuide).setOnClickListener { openPermissionGuide() }
    }

    /**
     * Turning off clears the stored flag, cancels scheduled rules, stops the service, leaves
     * lock-task mode and reloads the UI. Turning on requires a non-empty allowlist and either
     * device-owner status or monitoringReady; otherwise a dialog lists the missing permissions.
     */
    private fun toggleControl() {
        if (!settingsUnlocked) return
        if (active) {
            active = false
            guardStore.setActive(false)
            RuleScheduler.cancelAll(this)
            MonitorService.stop(this)
            stopDeviceOwnerLockTaskIfNeeded()
            loadRules()
            showMessage("每日时间和应用管控已由家长关闭")
            return
        }

        if (guardStore.allowedPackages().isEmpty()) {
            showMessage("请先选择至少一个允许使用的应用")
            return
        }
        val deviceOwner = getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(packageName)
        val readiness = PermissionPolicy.assess(PermissionStatusReader.read(this))
        if (!deviceOwner && !readiness.monitoringReady) {
            AlertDialog.Builder(this)
                .setTitle("管控权限尚未完整开启")
                .setMessage("还缺 ${readiness.missingRequired.joinToString("、")}。完成后页面会自动复检。" )
                .setPositiveButton("打开权限向导") { _, _ -> openPermissionGuide() }
                .setNegativeButton("取消", null)
                .show()
            return
        }

        active = true
        guardStore.setActive(true)
        // Order of the enable path: clear old schedules, prepare sampling, sync the lock-task
        // allowlist, start the service, then evaluate once immediately rather than waiting for the
        // service.
        RuleScheduler.cancelAll(this)
        guardStore.prepareSampling()
        configureDeviceOwnerAllowlistIfAvailable()
        MonitorService.start(this)
        GuardController.evaluate(this)
        loadRules()
        showMessage("每日管控已启用；只累计符合规则的有效使用时间")
    }

    private fun loadRules() {
        active = guardStore.isActive()
        dailyMinutes = guardStore.dailyLimitMinutes()
        status.setText(if (active) R.string.status_running else R.string.status_ready)
        control.setText(if (active) R.string.stop_control else R.string.start_control)
        if (::dailyLimit.isInitialized) dailyLimit.progress = dailyMinutes
        val allowed = guardStore.allowedPackages()
        // Each entry from applicationLabel spans two lines (label, then package), and entries are
        // sorted by that text.
        allowedApps.text = if (allowed.isEmpty()) "尚未选择应用" else {
            allowed.map { applicationLabel(it) }.sorted().joinToString("\n")
        }
        refreshLiveState()
    }

    private fun refreshLiveState() {
        if (!::remaining.isInitialized) return
        active = guardStore.isActive()
        val state = guardStore.displayedState()
        // While counting, time since the last state write is subtracted so the display ticks
        // between service updates. It is clamped to 0..10000 ms, so a backwards clock subtracts
        // nothing and stale state drains at most 10 s. Example: 600000 ms remaining written 3500
        // ms ago shows 596500 ms, which formats as 9:56.
        val live = if (state.counting && state.updatedAtMillis > 0L) {
            (System.currentTimeMillis() - state.updatedAtMillis).coerceIn(0L, 10_000L)
        } else 0L
        val bonus = (state.bonusRemainingMillis - live).coerceAtLeast(0L)
        val daily = (state.dailyRemainingMillis - live).coerceAtLeast(0L)
        // Precedence: inactive first, then any parent bonus time, then limit reached, then the
        // extrapolated daily remainder.
        remaining.text = when {
            !active -> "今日剩余时间：管控未启用"
            bonus > 0L -> "家长临时解锁剩余：${formatDuration(bonus)}"
            state.limitReached -> "今日剩余时间：已用完"
            else -> "今日剩余时间：${formatDuration(daily)}"
        }
        // A clock anomaly is reported ahead of the limit, the limit ahead of a blocked app, and a
        // blocked app ahead of normal counting.
        liveState.text = when {
            !active -> "当前没有累计使用时间"
            state.clockChanged -> "检测到系统时间异常，等待家长 PIN 确认"
            state.limitReached -> "平板已进入时间锁定状态"
            state.appBlocked -> "当前应用不在允许清单，已触发拦截"
            state.counting -> "正在累计有效使用时间 · ${applicationLabelShort(state.foregroundPackage)}"
            else -> "当前不计时：熄屏、锁屏、桌面、童护设置页或非允许应用"
        }
        status.setText(if (active) R.string.status_running else R.string.status_ready)
        control.setText(if (active) R.string.stop_control else R.string.start_control)
        refreshPermissionState()
    }

    private fun refreshPermissionState() {
        if (!::permissionState.isInitialized) return
        val snapshot = PermissionStatusReader.read(this)
        val assessment = PermissionPolicy.assess(snapshot)
        val deviceOwner = getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(packageName)
        permissionState.text = buildString {
            // Only the required items decide the check mark. The notification, battery and vendor
            // lines are advisory and are appended independently.
            append(if (assessment.monitoringReady) "✓ 时间和应用管控的两项必需权限已就绪" else "✗ 还缺：${assessment.missingRequired.joinToString("、")}")
            if (!snapshot.notifications) append("\n△ 通知提醒未开启")
            if (!snapshot.batteryUnrestricted) append("\n△ 建议检查后台电池策略")
            if (snapshot.xiaomiFamily) append("\n△ 小米自启动/后台弹出需人工确认")
            append("\n" + if (deviceOwner) "设备所有者模式已配置" else "当前为普通安装模式")
        }
    }

    private fun chooseApps() {
        if (!settingsUnlocked) return
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Lists launcher activities, excluding this app. distinctBy keeps the first activity per
        // package, and the list is sorted by visible label so its indices line up with labels and
        // checked.
        val apps = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL)
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .sortedBy { it.loadLabel(packageManager).toString() }
        if (apps.isEmpty()) {
            AlertDialog.Builder(this).setMessage(R.string.no_apps).setPositiveButton("确定", null).show()
            return
        }
        // A mutable copy: ticks in the dialog change only this set, so Cancel discards them and
        // Save writes the whole set.
        val selected = guardStore.allowedPackages().toMutableSet()
        val labels = apps.map { it.loadLabel(packageManager).toString() }.toTypedArray()
        val checked = apps.map { selected.contains(it.activityInfo.packageName) }.toBooleanArray()
        AlertDialog.Builder(this)
            .setTitle("选择允许的应用（严格白名单）")
            .setMultiChoiceItems(labels, checked) { _, index, isChecked ->
                val packageName = apps[index].activityInfo.packageName
                if (isChecked) selected.add(packageName) else selected.remove(packageName)
            }
            .setPositiveButton("保存") { _, _ ->
                prefs.edit().putStringSet(GuardStateStore.KEY_ALLOWED, selected).commit()
                // Re-syncs the device-owner lock-task list with the saved set before the UI
                // reloads.
                configureDeviceOwnerAllowlistIfAvailable()
                loadRules()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Called from onCreate and onStop and by the unlock button. The texts differ depending on
     * whether a PIN exists yet.
     */
    private fun lockParentSettings() {
        settingsUnlocked = false
        control.isEnabled = false
        chooseAppsButton.isEnabled = false
        dailyLimit.isEnabled = false
        reminders.isEnabled = false
        changePinButton.isEnabled = false
        parentState.text = if (pinStore.hasPin()) "家长设置已锁定" else "尚未设置家长 PIN"
        unlockButton.text = if (pinStore.hasPin()) "输入 PIN 进入家长设置" else "设置家长 PIN"
    }

    private fun unlockParentSettings() {
        GuardController.beginParentSetupSession()
        settingsUnlocked = true
        control.isEnabled = true
        chooseAppsButton.isEnabled = true
        dailyLimit.isEnabled = true
        reminders.isEnabled = true
        changePinButton.isEnabled = true
        parentState.text = "家长设置已解锁；离开页面后会自动锁定"
        unlockButton.text = "锁定家长设置"
    }

    /**
     * In entry mode, Cancel or back finishes the activity, so the screen cannot be used without
     * the PIN.
     */
    private fun promptForPin(requireForEntry: Boolean = false) {
        if (requireForEntry) entryPromptVisible = true
        val input = pinInput("输入 4–8 位家长 PIN")
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (requireForEntry) "输入家长 PIN 进入童护" else "解锁家长设置")
            .setView(input)
            .setPositiveButton("解锁", null)
            .setNegativeButton("取消") { _, _ -> if (requireForEntry) finish() }
            .setOnCancelListener { if (requireForEntry) finish() }
            .create()
        // The positive button got a null listener and is re-wired after show. AlertDialog would
        // otherwise dismiss on every click; here a wrong PIN keeps the dialog open with an error.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (pinStore.verify(input.text.toString())) {
                    input.text?.clear()
                    if (requireForEntry) completeEntryAuthentication() else unlockParentSettings()
                    dialog.dismiss()
                } else {
                    input.error = "PIN 不正确"
                }
            }
        }
        // After a cancelled or failed entry attempt this clears the flag so a later onResume can
        // prompt again. A successful entry already cleared it in completeEntryAuthentication.
        dialog.setOnDismissListener {
            if (requireForEntry && !entryAuthenticated) entryPromptVisible = false
        }
        dialog.show()
    }

    /**
     * Only the first field is checked against PinHasher.isValidFormat. The second must match it
     * exactly before pinStore.set runs.
     */
    private fun promptToSetPin(changeMode: Boolean = false, showAsPrimaryEntry: Boolean = false) {
        if (showAsPrimaryEntry) entryPromptVisible = true
        val first = pinInput("输入 4–8 位数字")
        val second = pinInput("再次输入")
        val holder = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp converted to pixels; at density 2.0 this is 40 px on each side.
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
            addView(first)
            addView(second)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (changeMode) "修改家长 PIN" else "设置家长 PIN")
            .setMessage("同一个 PIN 用于进入童护、修改规则和每次临时解锁 30 分钟。")
            .setView(holder)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消") { _, _ -> if (showAsPrimaryEntry) finish() }
            .setOnCancelListener { if (showAsPrimaryEntry) finish() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = first.text.toString()
                when {
                    !PinHasher.isValidFormat(value) -> first.error = "请输入 4–8 位数字"
                    value != second.text.toString() -> second.error = "两次输入不一致"
                    else -> {
                        pinStore.set(value)
                        first.text?.clear()
                        second.text?.clear()
                        if (showAsPrimaryEntry) completeEntryAuthentication() else unlockParentSettings()
                        showMessage(if (changeMode) "家长 PIN 已修改" else "家长 PIN 已设置")
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.setOnDismissListener {
            if (showAsPrimaryEntry && !entryAuthenticated) entryPromptVisible = false
        }
        dialog.show()
    }

    private fun configureDeviceOwnerAllowlistIfAvailable() {
        // No-op unless this app is the device owner. runCatching swallows any failure from the
        // policy call.
        if (!getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(packageName)) return
        runCatching {
            val dpm = getSystemService(DevicePolicyManager::class.java)
            val admin = ComponentName(this, BeldeZaAdminReceiver::class.java)
            // The app's own package always comes first, so this screen stays launchable under lock
            // task alongside the allowed apps.
            dpm.setLockTaskPackages(admin, arrayOf(packageName) + guardStore.allowedPackages().toTypedArray())
        }
    }

    private fun completeEntryAuthentication() {
        entryAuthenticated = true
        entryPromptVisible = false
        unlockParentSettings()
        // Posted so the guide starts after the current dialog callback finishes.
        // maybeLaunchFirstPermissionGuide re-checks entry state first.
        unlockButton.post { maybeLaunchFirstPermissionGuide() }
    }

    private fun maybeLaunchFirstPermissionGuide() {
        // Skipped once the guide-seen preference is true, so the automatic launch stops after that
        // flag is set.
        if (!entryAuthenticated || isFinishing || prefs.getBoolean("permission_guide_seen_v040", false)) return
        openPermissionGuide()
    }

    private fun openPermissionGuide() {
        startActivity(Intent(this, PermissionGuideActivity::class.java))
    }

    private fun stopDeviceOwnerLockTaskIfNeeded() {
        val am = getSystemService(ActivityManager::class.java)
        // stopLockTask is attempted only while some lock-task mode is active, and any exception it
        // throws is ignored.
        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            runCatching { stopLockTask() }
        }
    }

    /**
     * getApplicationInfo throws for an uninstalled or unknown package; the raw package name is
     * shown then.
     */
    private fun applicationLabel(packageName: String): String = runCatching {
        val info = packageManager.getApplicationInfo(packageName, 0)
        packageManager.getApplicationLabel(info).toString() + "\n" + packageName
    }.getOrElse { packageName }

    private fun applicationLabelShort(packageName: String?): String {
        if (packageName.isNullOrBlank()) return "正在识别前台应用"
        return runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString() }
            .getOrElse { packageName }
    }

    /**
     * Minutes are not wrapped into hours: 7200000 ms gives "120:00", and 596500 ms gives 596 s,
     * shown as "9:56".
     */
    private fun formatDuration(millis: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis.coerceAtLeast(0))
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    private fun pinInput(hint: String) = EditText(this).apply {
        this.hint = hint
        // The number-password variation masks digits as they are typed.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        maxLines = 1
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
