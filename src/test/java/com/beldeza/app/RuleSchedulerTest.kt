/*
 * Checks RuleScheduler under Robolectric. Starting a session stores a start time in the
 * "beldeza_rules" preferences and sets alarms, firing the latest alarm marks the limit and posts a
 * notice, and restore chooses what to do from the stored flags and start time. setUp resets the
 * app's static state before each test, so nothing from one test reaches the next.
 */
package com.beldeza.app

import android.app.AlarmManager
import android.app.NotificationManager
import com.beldeza.app.TestSupport.app
import com.beldeza.app.TestSupport.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuleSchedulerTest {
    private val prefs get() = app.getSharedPreferences("beldeza_rules", 0)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        TestSupport.newProcess()
        // Granted so that the expiry notice checked below can be posted and then looked up.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun expiryAlarmMarksTheLimitAndNotifies() {
        RuleScheduler.start(app, 20)
        val startedAt = prefs.getLong("control_started_at", 0L)
        // A 20-minute session gets the 10 and 5 minute warnings and the expiry.
        assertEquals(
            listOf(10L, 5L, 0L).map { startedAt + (20 - it) * 60_000L },
            alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()
        )
        assertEquals(20L, RuleScheduler.remainingMinutes(app, 20))

        // For a start S the alarms are at S+10, S+15 and S+20 minutes, so the latest one, S+20, is
        // the expiry.
        val expiry = alarms.scheduledAlarms.maxByOrNull { it.triggerAtTime }!!
        alarms.fireAlarm(expiry)
        // Runs the work queued on the main looper, so the receiver's effects are visible to the
        // asserts.
        idle()
        assertTrue(prefs.getBoolean("limit_reached", false))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3109)
        assertEquals("使用时间已用完", notice.extras.getString("android.title"))

        RuleScheduler.cancelAll(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun restoreActsOnTheStoredStart() {
        // With nothing stored, restore reports INACTIVE. The active flag alone, without a start
        // time, gives MISSING_START.
        assertEquals(RuleScheduler.RestoreResult.INACTIVE, RuleScheduler.restore(app, 20))
        prefs.edit().putBoolean("control_active", true).commit()
        assertEquals(RuleScheduler.RestoreResult.MISSING_START, RuleScheduler.restore(app, 20))

        RuleScheduler.start(app, 20)
        // cancelAll removes the alarms but keeps the stored start, so restore can set all three
        // again.
        RuleScheduler.cancelAll(app)
        assertEquals(RuleScheduler.RestoreResult.RESCHEDULED, RuleScheduler.restore(app, 20))
        assertEquals(3, alarms.scheduledAlarms.size)

        prefs.edit().putBoolean("reminders_enabled", false).commit()
        assertEquals(RuleScheduler.RestoreResult.TRACKING_WITHOUT_REMINDERS, RuleScheduler.restore(app, 20))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // A start 21 minutes back is past the 20-minute limit, so restore reports EXPIRED, sets
        // limit_reached and leaves 0 minutes.
        prefs.edit().putLong("control_started_at", System.currentTimeMillis() - 21 * 60_000L).commit()
        assertEquals(RuleScheduler.RestoreResult.EXPIRED, RuleScheduler.restore(app, 20))
        assertTrue(prefs.getBoolean("limit_reached", false))
        assertEquals(0L, RuleScheduler.remainingMinutes(app, 20))
    }
}
