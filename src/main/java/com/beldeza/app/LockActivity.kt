/*
 * Shows a full-screen lock page when a rule fires. The companion's show() starts it with a reason
 * and a package, throttles repeat launches, and posts a notification if the start fails. The page
 * ignores back presses, appears over the keyguard and, when the app is device owner, pins itself
 * in lock task mode on every resume. A correct parent PIN records the check time, asks
 * GuardController to grant the bonus, leaves lock task mode and closes the page. The companion's
 * volatile fields hold process-wide state that show() and consumeRecentParentAuthentication read.
 */
package com.beldeza.app

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class LockActivity : AppCompatActivity() {
    private lateinit var pinStore: PinStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // setShowWhenLocked exists from API 27, and older releases use the equivalent window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        setContentView(R.layout.activity_lock)

        // The callback is enabled and bound to this activity's lifecycle, so every back press is
        // consumed while the page is started.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // 锁定页不能用返回手势关闭。
            override fun handleOnBackPressed() = Unit
        })
        pinStore = PinStore(this)
        bindReason(intent)

        findViewById<Button>(R.id.btnTemporaryUnlock).setOnClickListener {
            val input = findViewById<EditText>(R.id.etLockPin)
            // A wrong PIN only sets an error on the field and keeps the page open.
            if (!pinStore.verify(input.text.toString())) {
                input.error = "家长 PIN 不正确"
                return@setOnClickListener
            }
            input.text?.clear()
            // 记录刚完成的家长 PIN 校验时间。
            markParentAuthenticated()
            GuardController.grantParentBonus(this)
            stopDeviceOwnerLockTaskIfNeeded()
            // Clearing visible before finish means show() applies the longer 2 s throttle straight
            // away, instead of waiting for onDestroy.
            visible = false
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Because the page is launched with SINGLE_TOP, repeat launches arrive here; the new
            // intent replaces the stored one and the texts are rebound.
            setIntent(intent)
            bindReason(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // visible is cleared only in onDestroy and on unlock, not on pause, so a page covered by
        // another window still counts as visible.
        visible = true
        startDeviceOwnerLockTaskIfAvailable()
    }

    override fun onDestroy() {
        visible = false
        super.onDestroy()
    }

    private fun bindReason(intent: Intent) {
        // A missing or unknown reason falls back to TIME_LIMIT, and the APP_NOT_ALLOWED detail
        // uses a generic label when no package was passed.
        val reason = runCatching {
            LockReason.valueOf(intent.getStringExtra(EXTRA_REASON) ?: LockReason.TIME_LIMIT.name)
        }.getOrDefault(LockReason.TIME_LIMIT)
        val packageName = intent.getStringExtra(EXTRA_PACKAGE)
        findViewById<TextView>(R.id.tvLockTitle).text = when (reason) {
            LockReason.TIME_LIMIT -> "今天的可用时间已经用完"
            LockReason.APP_NOT_ALLOWED -> "这个应用不在允许清单中"
            LockReason.CLOCK_CHANGED -> "检测到系统时间发生异常变化"
            LockReason.PERMISSION_MISSING -> "童护管控权限已被关闭"
        }
        findViewById<TextView>(R.id.tvLockDetail).text = when (reason) {
            LockReason.TIME_LIMIT -> "休息一下吧。家长输入 PIN 后可临时再使用 30 分钟。"
            LockReason.APP_NOT_ALLOWED -> "${packageName ?: "当前应用"} 已被童护拦截。家长可输入 PIN 临时放行 30 分钟。"
            LockReason.CLOCK_CHANGED -> "为防止通过修改时间绕过规则，需要家长 PIN 确认后继续。"
            LockReason.PERMISSION_MISSING -> "请家长输入 PIN，并重新开启使用情况访问和童护辅助服务。"
        }
    }

    private fun startDeviceOwnerLockTaskIfAvailable() {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        // This runs only when the app is device owner. It first limits lock task to this package,
        // then starts lock task unless one is already running.
        if (!dpm.isDeviceOwnerApp(packageName)) return
        runCatching {
            val admin = ComponentName(this, BeldeZaAdminReceiver::class.java)
            dpm.setLockTaskPackages(admin, arrayOf(packageName))
            // 失败时保留普通全屏锁定作为降级兜底。
            val manager = getSystemService(ActivityManager::class.java)
            if (manager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                startLockTask()
            }
        }
    }

    /**
     * After leaving lock task, it widens the lock-task allowlist to this package plus the allowed
     * packages read from GuardStateStore.
     */
    private fun stopDeviceOwnerLockTaskIfNeeded() {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        if (!dpm.isDeviceOwnerApp(packageName)) return
        runCatching {
            val manager = getSystemService(ActivityManager::class.java)
            if (manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask()
            }
            // 解除锁定后恢复允许清单。
            dpm.setLockTaskPackages(
                ComponentName(this, BeldeZaAdminReceiver::class.java),
                arrayOf(packageName) + GuardStateStore(this).allowedPackages().toTypedArray()
            )
        }
    }

    companion object {
        private const val EXTRA_REASON = "lock_reason"
        private const val EXTRA_PACKAGE = "blocked_package"

        /**
         * These fields are volatile so that writes made on one thread are seen by show() and the
         * consumer called on other threads.
         */
        @Volatile
        private var visible: Boolean = false
        @Volatile
        private var lastLaunchAt: Long = 0L
        @Volatile
        private var lastParentAuthenticationAt: Long = 0L

        private fun markParentAuthenticated() {
            lastParentAuthenticationAt = SystemClock.elapsedRealtime()
        }

        /**
         * Returns true at most once per PIN entry, and only if the check happened 0..10,000 ms ago
         * on elapsedRealtime; it then resets the time to 0. For example, a check at 50,000 and a
         * call at 57,000 give an age of 7,000, so the call returns true and later calls return
         * false.
         */
        fun consumeRecentParentAuthentication(): Boolean {
            val authenticatedAt = lastParentAuthenticationAt
            if (authenticatedAt <= 0L) return false
            val age = SystemClock.elapsedRealtime() - authenticatedAt
            return (age in 0..PARENT_UNLOCK_GRACE_MS).also { recent ->
                if (recent) lastParentAuthenticationAt = 0L
            }
        }

        fun show(context: Context, reason: LockReason, blockedPackage: String?) {
            val now = System.currentTimeMillis()
            // 短暂节流，避免重复启动锁定页；时钟回拨后不节流。
            if (visible && now - lastLaunchAt in 0 until 1_000L) return
            if (!visible && now - lastLaunchAt in 0 until 2_000L) return

            // The launch time is set before starting the activity, so a failed start still
            // throttles the next attempt.
            lastLaunchAt = now
            val intent = Intent(context, LockActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                .putExtra(EXTRA_REASON, reason.name)
                .putExtra(EXTRA_PACKAGE, blockedPackage)
            // The fixed id 802 means that repeated failures replace one notification instead of
            // stacking new ones.
            if (runCatching { context.startActivity(intent) }.isFailure) {
                // 启动失败时改用通知提醒家长。
                NotificationHelper.show(
                    context,
                    "童护需要家长处理",
                    "时间或应用规则已触发，请打开童护输入家长 PIN",
                    802
                )
            }
        }

        private const val PARENT_UNLOCK_GRACE_MS = 10_000L
    }
}
