/*
 * Robolectric tests that drive MonitorService's tick loop with simulated time. They check counted
 * time, MainActivity's live countdown, each lock reason, the parent PIN bonus, device-owner lock
 * task mode, and reminders. setUp grants both required permissions and notifications, sets the PIN
 * 1234, allows only READER for 15 minutes a day, and starts control. Each test is a sequence of
 * use calls, which fake foreground events and move the clock forward, followed by checks on
 * GuardStateStore.displayedState and on the activities that were started.
 */
package com.beldeza.app

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.PowerManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.beldeza.app.TestSupport.app
import com.beldeza.app.TestSupport.grant
import com.beldeza.app.TestSupport.idle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    /**
     * A getter builds a fresh GuardStateStore on every access, so each check reads preferences as
     * they are at that moment.
     */
    private val store get() = GuardStateStore(app)
    /**
     * 15 × 60 000 = 900 000 ms, the same limit as the 15 daily minutes stored in setUp.
     */
    private val limitMillis = 15 * 60_000L

    @Before
    fun setUp() {
        TestSupport.newProcess()
        grant()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        PinStore(app).set("1234")
        app.getSharedPreferences(GuardStateStore.PREFS, 0).edit()
            .putStringSet(GuardStateStore.KEY_ALLOWED, setOf(READER))
            .putInt(GuardStateStore.KEY_DAILY_MINUTES, 15)
            .commit()
        // As MainActivity starts control.
        store.setActive(true)
        store.prepareSampling()
    }

    /**
     * startCommand runs onStartCommand, which posts the first tick. That tick runs when the main
     * looper is next idled.
     */
    private fun startMonitoring(): MonitorService =
        Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1).get()

    /**
     * Holds the package that last received a foreground event, so staying in the same app adds no
     * new event.
     */
    private var opened: String? = null

    /**
     * Steady use: the child opens the app once, 40 s before the time is checked, and stays in it,
     * so neither a usage event nor an accessibility event comes since.
     */
    private fun use(packageName: String, duration: Duration) {
        if (packageName != opened) {
            shadowOf(app.getSystemService(UsageStatsManager::class.java))
                .addEvent(packageName, System.currentTimeMillis() - 40_000L, UsageEvents.Event.MOVE_TO_FOREGROUND)
            opened = packageName
        }
        // The ticks posted every 5 s run inside this advance, so each call is sampled several
        // times.
        idle(duration)
    }

    /**
     * Each call drains the whole queue of started activities, so a later call sees only the starts
     * made since.
     */
    private fun lockStarts(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.component?.className == LockActivity::class.java.name }
        .toList()

    @Test
    fun allowedAppTimeCountsOnAnAwakeScreenAndShowsLive() {
        // The reader is open before control starts and stays in front: all of the time counts.
        use(READER, Duration.ZERO)
        // The reader was already in front, so all 20 s count: 900 000 − 20 000 = 880 000 ms
        // remain.
        val service = startMonitoring()
        use(READER, Duration.ofSeconds(20))
        assertTrue(store.displayedState().counting)
        assertEquals(limitMillis - 20_000L, store.displayedState().dailyRemainingMillis)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val remaining = main.findViewById<TextView>(R.id.tvRemaining)
        val before = remaining.text.toString()
        // Both 14:40 and one second less are accepted, because the countdown shown is derived from
        // the last sample.
        assertTrue(before, before.matches(Regex("今日剩余时间：14:(39|40)")))
        use(READER, Duration.ofSeconds(5))
        // The two texts share the same prefix and digit layout, so comparing them as strings
        // follows the remaining time.
        assertTrue(remaining.text.toString() < before)

        // The time up to the next sample still counts; a dark screen counts nothing after it.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        // This 5 s still counts because it runs up to the next sample; the dark screen counts
        // nothing after that.
        use(READER, Duration.ofSeconds(5))
        val dark = store.displayedState().dailyRemainingMillis
        use(READER, Duration.ofSeconds(20))
        assertEquals(dark, store.displayedState().dailyRemainingMillis)
        assertFalse(store.displayedState().counting)

        // This app itself counts nothing either.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        use(app.packageName, Duration.ofSeconds(20))
        assertEquals(dark, store.displayedState().dailyRemainingMillis)

        // Control off: the service stops itself at its next tick.
        store.setActive(false)
        idle(Duration.ofSeconds(5))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun lockPageShowsEachReason() {
        startMonitoring()
        // The accessibility service sees the app come to the front.
        val accessibility = Robolectric.buildService(GuardAccessibilityService::class.java).create().get()
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = GAME
        })
        // single also proves that exactly one lock page was started for this event.
        val blocked = lockStarts().single()
        assertEquals("APP_NOT_ALLOWED", blocked.getStringExtra("lock_reason"))
        val page = Robolectric.buildActivity(LockActivity::class.java, blocked).setup().get()
        assertEquals("这个应用不在允许清单中", page.findViewById<TextView>(R.id.tvLockTitle).text)
        assertTrue(page.findViewById<TextView>(R.id.tvLockDetail).text.startsWith(GAME))

        grant(accessibility = false)
        // Lets the next lock page start despite the one just shown.
        TestSupport.lockThrottleOver()
        use(READER, Duration.ofSeconds(5))
        assertEquals("PERMISSION_MISSING", lockStarts().last().getStringExtra("lock_reason"))

        // The wall clock set an hour back, after the last lock page launch, while elapsed time
        // moved on by seconds.
        grant()
        // Moving the stored lastWallMillis an hour ahead makes the current wall clock look an hour
        // behind the last sample.
        val state = store.loadState()
        store.saveDecision(
            UsageDecision(state.copy(lastWallMillis = state.lastWallMillis + 3_600_000L), 0L, 0L, false, false, false),
            READER
        )
        // Puts the last launch an hour ahead of now, as if it happened before the clock went back.
        // A lock page must still start after this.
        ReflectionHelpers.setStaticField(LockActivity::class.java, "lastLaunchAt", System.currentTimeMillis() + 3_600_000L)
        use(READER, Duration.ofSeconds(5))
        assertEquals("CLOCK_CHANGED", lockStarts().last().getStringExtra("lock_reason"))
        assertTrue(store.displayedState().clockChanged)
    }

    @Test
    fun usedUpTimeLocksAndTheParentPinGrantsThirtyMinutes() {
        startMonitoring()
        // 16 minutes of steady use pass the 15-minute limit.
        use(READER, Duration.ofMinutes(16))
        assertTrue(store.displayedState().limitReached)
        val lock = lockStarts().first()
        assertEquals("TIME_LIMIT", lock.getStringExtra("lock_reason"))

        val page = Robolectric.buildActivity(LockActivity::class.java, lock).setup().get()
        // Back does nothing here, so the child cannot leave the lock page that way.
        page.onBackPressedDispatcher.onBackPressed()
        assertFalse(page.isFinishing)
        val pin = page.findViewById<EditText>(R.id.etLockPin)
        pin.setText("4321")
        page.findViewById<Button>(R.id.btnTemporaryUnlock).performClick()
        assertEquals("家长 PIN 不正确", pin.error)
        assertFalse(page.isFinishing)
        pin.setText("1234")
        page.findViewById<Button>(R.id.btnTemporaryUnlock).performClick()
        assertTrue(page.isFinishing)
        assertEquals(UsagePolicy.BONUS_MILLIS, store.displayedState().bonusRemainingMillis)

        // The bonus is spent while the service goes on, and nothing locks.
        TestSupport.lockThrottleOver()
        // GAME is not on the allowed list, yet while the bonus lasts its time comes out of the
        // bonus and no lock page starts.
        use(GAME, Duration.ofSeconds(20))
        assertEquals(UsagePolicy.BONUS_MILLIS - 15_000L, store.displayedState().bonusRemainingMillis)
        assertTrue(lockStarts().isEmpty())
    }

    @Test
    fun asDeviceOwnerTheLockPagePinsItself() {
        val admin = ComponentName(app, BeldeZaAdminReceiver::class.java)
        val policy = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(policy).setDeviceOwner(admin)
        // No intent is passed, so this checks the lock task setup on its own, without a lock
        // reason.
        val controller = Robolectric.buildActivity(LockActivity::class.java).setup()
        assertTrue(shadowOf(controller.get()).isLockTask)
        assertEquals(listOf(app.packageName), policy.getLockTaskPackages(admin).toList())

        controller.get().findViewById<EditText>(R.id.etLockPin).setText("1234")
        controller.get().findViewById<Button>(R.id.btnTemporaryUnlock).performClick()
        assertFalse(shadowOf(controller.get()).isLockTask)
        // Once the PIN is accepted, the allowed packages are added after the app's own package.
        assertEquals(listOf(app.packageName, READER), policy.getLockTaskPackages(admin).toList())
    }

    @Test
    fun remindersComeOnceEachAndNotWhenOff() {
        startMonitoring()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        use(READER, Duration.ofMinutes(16))
        // The assertions pair these four notification IDs with the 15-, 10- and 5-minute notices
        // and the lock notice.
        val texts = listOf(3130, 3110, 3105, 3199).map { notifications.getNotification(it)?.extras?.getString("android.text") }
        assertEquals("有效使用时间还剩 15 分钟", texts[0])
        assertEquals("有效使用时间还剩 10 分钟", texts[1])
        assertEquals("有效使用时间还剩 5 分钟", texts[2])
        assertTrue(texts[3]!!.startsWith("平板已锁定"))

        // Nothing is posted again after clearing, so each reminder fires only once.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        use(READER, Duration.ofMinutes(1))
        assertEquals(0, notifications.size())
    }

    @Test
    fun noRemindersWhenTurnedOff() {
        // The same preferences file that GuardStateStore reads, as ParentSettingsTest shows.
        app.getSharedPreferences(GuardStateStore.PREFS, 0).edit().putBoolean("reminders_enabled", false).commit()
        startMonitoring()
        use(READER, Duration.ofMinutes(16))
        listOf(3130, 3110, 3105, 3199).forEach {
            assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(it))
        }
    }

    private companion object {
        /**
         * Only READER is allowed; neither package has to be installed for these tests.
         */
        const val READER = "com.example.reader"
        const val GAME = "com.example.game"
    }
}
