/*
 * Tracks daily screen-time limits from periodic samples: advance takes the stored UsageState and a
 * new UsageSample and returns the next state with a decision. Time between two samples is charged
 * to the mode the earlier sample chose, so each interval is counted once, after it has passed. A
 * wall-clock jump measured against the elapsed clock locks everything until grantBonus or a new
 * day clears it.
 */
package com.beldeza.app

import kotlin.math.abs

object UsagePolicy {
    const val BONUS_MILLIS = 30L * 60L * 1000L
    private const val CLOCK_TOLERANCE_MILLIS = 300_000L

    fun initial(dayKey: String): UsageState = UsageState(dayKey = dayKey)

    /**
     * Resets clockChanged and previousMode, so the interval up to the next sample is charged to
     * nothing.
     */
    fun grantBonus(state: UsageState): UsageState = state.copy(
        bonusRemainingMillis = BONUS_MILLIS,
        clockChanged = false,
        previousMode = CountMode.NONE
    )

    fun advance(previous: UsageState, sample: UsageSample, dailyLimitMillis: Long): UsageDecision {
        require(dailyLimitMillis > 0L)
        val rolled = rollDayForward(previous, sample.dayKey)
        // Elapsed time counts only when an earlier reading exists and the elapsed clock has not
        // gone backwards; otherwise the delta is 0.
        val elapsedDelta = if (rolled.lastElapsedMillis > 0 && sample.elapsedMillis >= rolled.lastElapsedMillis) {
            sample.elapsedMillis - rolled.lastElapsedMillis
        } else 0L
        val wallDelta = if (rolled.lastWallMillis > 0) sample.wallMillis - rolled.lastWallMillis else 0L
        // A day key going backwards counts as a clock change too.
        val clockChanged = rolled.clockChanged ||
            (elapsedDelta > 0L && abs(wallDelta - elapsedDelta) > CLOCK_TOLERANCE_MILLIS) ||
            sample.dayKey < rolled.dayKey
        var dailyUsed = rolled.dailyUsedMillis
        var bonusRemaining = rolled.bonusRemainingMillis
        when (rolled.previousMode) {
            CountMode.DAILY -> dailyUsed = (dailyUsed + elapsedDelta).coerceAtMost(dailyLimitMillis)
            CountMode.BONUS -> bonusRemaining = (bonusRemaining - elapsedDelta).coerceAtLeast(0L)
            else -> Unit
        }
        val foregroundIsCounted = sample.interactive && sample.unlocked &&
            !sample.homePackage && !sample.excludedSystemPackage &&
            !sample.foregroundPackage.isNullOrBlank()
        // clockChanged carries over from the earlier state, so the lock holds until grantBonus or
        // rollDayForward resets it.
        val limitLocked = clockChanged || (dailyUsed >= dailyLimitMillis && bonusRemaining <= 0L)
        val appBlocked = foregroundIsCounted && !limitLocked && bonusRemaining <= 0L && !sample.allowedPackage
        val activeMode = when {
            clockChanged || !foregroundIsCounted -> CountMode.NONE
            bonusRemaining > 0L -> CountMode.BONUS
            // Bonus time counts for any counted foreground app, but daily time counts only for
            // allowed packages.
            dailyUsed < dailyLimitMillis && sample.allowedPackage -> CountMode.DAILY
            else -> CountMode.NONE
        }
        val nextState = rolled.copy(
            dailyUsedMillis = dailyUsed,
            bonusRemainingMillis = bonusRemaining,
            clockChanged = clockChanged,
            lastWallMillis = sample.wallMillis,
            lastElapsedMillis = sample.elapsedMillis,
            previousMode = activeMode
        )
        return UsageDecision(
            nextState,
            (dailyLimitMillis - dailyUsed).coerceAtLeast(0L),
            bonusRemaining,
            limitLocked,
            appBlocked,
            activeMode != CountMode.NONE
        )
    }

    private fun rollDayForward(state: UsageState, sampleDayKey: String): UsageState =
        if (sampleDayKey > state.dayKey) UsageState(dayKey = sampleDayKey) else state
}
