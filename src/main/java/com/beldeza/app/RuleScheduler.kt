/*
 * Turns the session start time stored in the GuardStateStore preferences into reminder alarms for
 * ReminderReceiver. start records a fresh start, clears limit_reached and then schedules. restore
 * rebuilds the alarms from the stored start and reports which case applied. Each scheduling pass
 * first cancels every request code from RuleTimeline, so alarms from an earlier session or session
 * length never linger.
 */
package com.beldeza.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object RuleScheduler {
    /**
     * The cases of restore, tested in this order: not active, no stored start, already expired,
     * reminders turned off, or alarms rescheduled.
     */
    enum class RestoreResult {
        INACTIVE,
        MISSING_START,
        RESCHEDULED,
        TRACKING_WITHOUT_REMINDERS,
        EXPIRED
    }

    /**
     * The start is written before scheduling because scheduleFromStoredState reads it back from
     * preferences; apply() updates the in-memory values at once, so that read sees the new start.
     */
    fun start(context: Context, sessionMinutes: Int) {
        val startedAt = System.currentTimeMillis()
        context.getSharedPreferences(GuardStateStore.PREFS, Context.MODE_PRIVATE).edit()
            .putLong("control_started_at", startedAt)
            .putBoolean("limit_reached", false)
            .apply()
        scheduleFromStoredState(context, sessionMinutes, startedAt)
    }

    fun restore(context: Context, sessionMinutes: Int): RestoreResult {
        val state = context.getSharedPreferences(GuardStateStore.PREFS, Context.MODE_PRIVATE)
        if (!state.getBoolean(GuardStateStore.KEY_ACTIVE, false)) return RestoreResult.INACTIVE
        val startedAt = state.getLong("control_started_at", 0L)
        val now = System.currentTimeMillis()
        // With no stored start, restore returns here and leaves any existing alarms untouched.
        if (startedAt <= 0L) return RestoreResult.MISSING_START
        // Once the session is over, no future alarm remains to set limit_reached, so it is set
        // here and stale alarms are dropped.
        if (RuleTimeline.isExpired(startedAt, sessionMinutes, now)) {
            cancelAll(context)
            state.edit().putBoolean("limit_reached", true).apply()
            return RestoreResult.EXPIRED
        }
        if (!state.getBoolean("reminders_enabled", true)) {
            cancelAll(context)
            return RestoreResult.TRACKING_WITHOUT_REMINDERS
        }
        // Passing the current time means points already in the past are skipped; the start itself
        // comes from preferences.
        scheduleFromStoredState(context, sessionMinutes, now)
        return RestoreResult.RESCHEDULED
    }

    fun cancelAll(context: Context) {
        val manager = context.getSystemService(AlarmManager::class.java)
        // PendingIntent matching ignores extras, so a bare intent with the same receiver and
        // request code matches each alarm that schedule set.
        RuleTimeline.requestCodes().forEach { id ->
            val pending = PendingIntent.getBroadcast(
                context, id, Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            if (pending != null) {
                manager.cancel(pending)
                pending.cancel()
            }
        }
    }

    /**
     * If no start is stored, the result is the full sessionMinutes.
     */
    fun remainingMinutes(context: Context, sessionMinutes: Int): Long {
        val startedAt = context.getSharedPreferences(GuardStateStore.PREFS, Context.MODE_PRIVATE)
            .getLong("control_started_at", 0L)
        return RuleTimeline.remainingMinutes(startedAt, sessionMinutes, System.currentTimeMillis())
    }

    private fun scheduleFromStoredState(context: Context, sessionMinutes: Int, nowMillis: Long) {
        val state = context.getSharedPreferences(GuardStateStore.PREFS, Context.MODE_PRIVATE)
        val startedAt = state.getLong("control_started_at", 0L)
        val manager = context.getSystemService(AlarmManager::class.java)
        cancelAll(context)
        // The cancel runs before this check, so turning reminders off also clears alarms that were
        // already pending.
        if (!state.getBoolean("reminders_enabled", true)) return
        RuleTimeline.futurePoints(startedAt, sessionMinutes, nowMillis).forEach { point ->
            schedule(manager, context, point)
        }
    }

    private fun schedule(manager: AlarmManager, context: Context, point: ReminderPoint) {
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra("title", point.title)
            .putExtra("text", point.text)
            .putExtra("id", point.requestCode)
        val pending = PendingIntent.getBroadcast(
            context, point.requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setAndAllowWhileIdle can fire during Doze, but its timing is inexact.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, point.triggerAtMillis, pending)
    }
}
