/*
 * Handles the alarm broadcasts that RuleScheduler sets up. It marks the limit as reached when the
 * alarm is the expiry alarm, then always posts a notification built from the alarm's extras.
 */
package com.beldeza.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "童护提醒"
        val text = intent.getStringExtra("text") ?: "请查看当前使用规则"
        // This is the exact title RuleTimeline gives the expiry point, so only the end-of-session
        // alarm sets limit_reached; warning alarms only notify.
        if (title == "使用时间已用完") {
            context.getSharedPreferences(GuardStateStore.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("limit_reached", true)
                .apply()
        }
        NotificationHelper.show(
            context,
            title,
            text,
            intent.getIntExtra("id", 100)
        )
    }
}
