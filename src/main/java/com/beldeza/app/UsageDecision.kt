/*
 * Output of UsagePolicy.advance: next state plus derived limits and flags.
 */
package com.beldeza.app

data class UsageDecision(
    val state: UsageState,
    val dailyRemainingMillis: Long,
    val bonusRemainingMillis: Long,
    val limitLocked: Boolean,
    val appBlocked: Boolean,
    val shouldCount: Boolean
)
