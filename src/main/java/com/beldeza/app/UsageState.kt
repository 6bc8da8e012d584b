/*
 * Per-day usage and bonus totals, a clock-change flag, and the last wall, elapsed and count-mode
 * readings.
 */
package com.beldeza.app

data class UsageState(
    val dayKey: String,
    val dailyUsedMillis: Long = 0L,
    val bonusRemainingMillis: Long = 0L,
    val clockChanged: Boolean = false,
    val lastWallMillis: Long = 0L,
    val lastElapsedMillis: Long = 0L,
    val previousMode: CountMode = CountMode.NONE
)
