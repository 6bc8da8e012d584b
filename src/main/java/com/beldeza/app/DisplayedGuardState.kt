/*
 * Immutable snapshot of guard status: day key, daily and bonus remaining milliseconds, block
 * flags, foreground package and update time.
 */
package com.beldeza.app

data class DisplayedGuardState(
    val dayKey: String,
    val dailyRemainingMillis: Long,
    val bonusRemainingMillis: Long,
    val limitReached: Boolean,
    val appBlocked: Boolean,
    val counting: Boolean,
    val clockChanged: Boolean,
    val foregroundPackage: String?,
    val updatedAtMillis: Long,
)
