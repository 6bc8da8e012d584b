/*
 * Warns once a day as remaining daily time reaches 30, 10 or 5 minutes, and once when the limit
 * locks the tablet. Flags in a separate per-day preferences file stop repeats across calls and are
 * wiped when the day key changes.
 */
package com.beldeza.app

import android.content.Context
import java.util.concurrent.TimeUnit

object UsageReminderNotifier {
    private val thresholds = listOf(30L, 10L, 5L)

    fun update(context: Context, decision: UsageDecision) {
        val enabled = context.getSharedPreferences(GuardStateStore.PREFS, Context.MODE_PRIVATE)
            .getBoolean("reminders_enabled", true)
        if (!enabled) return

        val preferences = context.getSharedPreferences("beldeza_usage_reminders", Context.MODE_PRIVATE)
        // A new day key clears all warned flags, so every threshold can fire again on that day.
        if (preferences.getString("day", null) != decision.state.dayKey) {
            preferences.edit().clear().putString("day", decision.state.dayKey).commit()
        }

        // Remaining time rounded up to whole minutes
        val remaining = if (decision.dailyRemainingMillis <= 0L) 0L else
            (decision.dailyRemainingMillis + 59_999L) / 60_000L
        // Picks the tightest threshold reached: 7 minutes left matches 10 and 30, giving warned_10
        // and notification id 3110; 0 minutes matches none.
        thresholds.filter { remaining in 1L..it }.minOrNull()?.let { threshold ->
            val key = "warned_$threshold"
            if (!preferences.getBoolean(key, false)) {
                preferences.edit().putBoolean(key, true).commit()
                NotificationHelper.show(
                    context,
                    "今日时间预警",
                    "有效使用时间还剩 $remaining 分钟",
                    3100 + threshold.toInt()
                )
            }
        }

        // While clockChanged is set the flag stays unset, so the notice can still fire on a later
        // call.
        if (decision.limitLocked &&
            !decision.state.clockChanged &&
            !preferences.getBoolean("limit_notified", false)
        ) {
            preferences.edit().putBoolean("limit_notified", true).commit()
            NotificationHelper.show(
                context,
                "今日使用时间已用完",
                "平板已锁定；家长 PIN 可临时解锁 ${TimeUnit.MILLISECONDS.toMinutes(UsagePolicy.BONUS_MILLIS)} 分钟",
                3199
            )
        }
    }
}
