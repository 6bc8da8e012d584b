/*
 * Time arithmetic for one session of totalMinutes starting at startedAtMillis, where a start of 0
 * or less means none is recorded. futurePoints returns warnings at 30, 10 and 5 minutes before the
 * end plus an expiry point. These use request codes 3100 to 3102 and 3109, all inside
 * requestCodes, so cancelAll reaches every one.
 */
package com.beldeza.app

import java.util.concurrent.TimeUnit

object RuleTimeline {
    private val warningMinutes = listOf(30L, 10L, 5L)
    private const val BASE = 3100

    fun endAt(startedAtMillis: Long, totalMinutes: Int): Long =
        startedAtMillis + TimeUnit.MINUTES.toMillis(totalMinutes.toLong())

    fun remainingMinutes(startedAtMillis: Long, totalMinutes: Int, nowMillis: Long): Long {
        if (startedAtMillis <= 0L) return totalMinutes.toLong()
        // Rounds up to whole minutes: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2, and 0
        // ms stays 0.
        return (endAt(startedAtMillis, totalMinutes) - nowMillis).coerceAtLeast(0L)
            .let { TimeUnit.MILLISECONDS.toMinutes(it + TimeUnit.MINUTES.toMillis(1) - 1L) }
    }

    fun isExpired(startedAtMillis: Long, totalMinutes: Int, nowMillis: Long): Boolean =
        startedAtMillis > 0L && nowMillis >= endAt(startedAtMillis, totalMinutes)

    fun futurePoints(startedAtMillis: Long, totalMinutes: Int, nowMillis: Long): List<ReminderPoint> {
        if (startedAtMillis <= 0L || totalMinutes < 1) return emptyList()
        val endAt = endAt(startedAtMillis, totalMinutes)
        val warnings = warningMinutes.mapIndexedNotNull { index, minutes ->
            val trigger = endAt - TimeUnit.MINUTES.toMillis(minutes)
            // Drops warnings that are not shorter than the session, and warnings already past; for
            // example, a 20-minute session keeps only the 10 and 5 minute warnings.
            if (minutes >= totalMinutes || trigger <= nowMillis) null else {
                ReminderPoint(trigger, BASE + index, "时间预警", "本次儿童模式剩余 $minutes 分钟")
            }
        }
        // The expiry alarm uses the last request code of the range.
        val expiry = if (endAt <= nowMillis) emptyList() else listOf(
            ReminderPoint(
                endAt, 3109, "使用时间已用完",
                "本次儿童模式已达到家长设置的上限，请休息后再继续使用"
            )
        )
        return warnings + expiry
    }

    fun requestCodes(): IntRange = BASE..3109
}
