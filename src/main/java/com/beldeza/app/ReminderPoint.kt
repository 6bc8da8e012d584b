package com.beldeza.app

/**
 * One alarm of a session: when it fires, its PendingIntent request code, and the notice it shows.
 */
data class ReminderPoint(
    val triggerAtMillis: Long,
    val requestCode: Int,
    val title: String,
    val text: String
)
