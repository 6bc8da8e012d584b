/*
 * Tests UsagePolicy as pure state steps. Each test builds a state from initial(DAY), feeds
 * UsageSample values through advance by way of then, and checks the decision. That means the
 * remaining daily and bonus time, the appBlocked, limitLocked and shouldCount flags, and the
 * state's clockChanged. Tests branch from one state because each step returns a new decision
 * rather than changing the old state.
 */
package com.beldeza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UsagePolicyTest {
    private val limit = 60 * 60_000L

    /**
     * By default the wall time is a fixed base plus elapsed, so both clocks move together and no
     * clock change is seen unless a test shifts wall or day.
     */
    private fun sample(
        elapsed: Long,
        wall: Long = 1_700_000_000_000L + elapsed,
        day: String = DAY,
        allowed: Boolean = true,
        interactive: Boolean = true,
        unlocked: Boolean = true,
        home: Boolean = false,
        excluded: Boolean = false,
    ) = UsageSample(day, wall, elapsed, interactive, unlocked, "com.example.app", allowed, home, excluded)

    /**
     * Every step uses the one-hour limit, so remaining times can be compared with limit directly.
     */
    private fun UsageState.then(sample: UsageSample) = UsagePolicy.advance(this, sample, limit)

    @Test
    fun bonusIsSpentBeforeDailyTimeAndOpensAnyApp() {
        // The 10 s sample sets the baseline, and the bonus is granted on top of that state.
        val granted = UsagePolicy.grantBonus(UsagePolicy.initial(DAY).then(sample(10_000L)).state)
        val first = granted.then(sample(20_000L, allowed = false))
        assertFalse(first.appBlocked)
        // The 60 s between the 20 s and 80 s samples come off the bonus, while the daily remaining
        // time stays at the full limit.
        val second = first.state.then(sample(80_000L, allowed = false))
        assertEquals(UsagePolicy.BONUS_MILLIS - 60_000L, second.bonusRemainingMillis)
        assertEquals(limit, second.dailyRemainingMillis)

        // With the daily time used up, the bonus still unlocks.
        val usedUp = UsagePolicy.grantBonus(granted.copy(dailyUsedMillis = limit))
        assertFalse(usedUp.then(sample(20_000L)).limitLocked)
    }

    @Test
    fun clockChangeLocksUntilTheParentGrantsBonus() {
        val start = UsagePolicy.initial(DAY).then(sample(10_000L)).state
        // Four minutes off stays within the tolerance; six minutes is a clock change.
        assertFalse(start.then(sample(20_000L, wall = start.lastWallMillis + 10_000L + 240_000L)).state.clockChanged)
        // The wall moves 360 s further than the elapsed clock, which is over the tolerance, so
        // counting stops and the limit locks.
        val changed = start.then(sample(20_000L, wall = start.lastWallMillis + 10_000L + 360_000L))
        assertTrue(changed.state.clockChanged)
        assertTrue(changed.limitLocked)
        assertFalse(changed.shouldCount)
        // It stays flagged on later samples, and the day going backwards flags it too.
        assertTrue(changed.state.then(sample(30_000L, wall = changed.state.lastWallMillis + 10_000L)).limitLocked)
        assertTrue(start.then(sample(20_000L, day = "2026-12-16")).state.clockChanged)
        // Granting the bonus clears the flag, which is how the lock in this test's name ends.
        assertFalse(UsagePolicy.grantBonus(changed.state).clockChanged)
    }

    @Test
    fun newDayStartsFresh() {
        // Yesterday's state is locked twice, by the used-up limit and by the clock flag. The first
        // sample dated DAY clears both, even at 8 h elapsed.
        val lockedYesterday = UsagePolicy.initial("2026-12-16").then(sample(10_000L, day = "2026-12-16")).state
            .copy(dailyUsedMillis = limit, clockChanged = true)
        val today = lockedYesterday.then(sample(8 * 3_600_000L, day = DAY))
        assertEquals(DAY, today.state.dayKey)
        assertEquals(limit, today.dailyRemainingMillis)
        assertFalse(today.limitLocked)
        assertTrue(today.shouldCount)
    }

    @Test
    fun limitReachedAndWhatCountsNothing() {
        // From 5 s left, a further 60 s sample brings the remaining time to 0, not below it, and
        // locks.
        val almost = UsagePolicy.initial(DAY).then(sample(10_000L)).state.copy(dailyUsedMillis = limit - 5_000L)
        val reached = almost.then(sample(70_000L))
        assertEquals(0L, reached.dailyRemainingMillis)
        assertTrue(reached.limitLocked)
        assertFalse(reached.shouldCount)

        val start = UsagePolicy.initial(DAY).then(sample(10_000L)).state
        val blocked = start.then(sample(20_000L, allowed = false))
        assertTrue(blocked.appBlocked)
        assertFalse(blocked.shouldCount)
        // Each sample shows one reason not to count: screen off, device locked, home screen or an
        // excluded app. Home and excluded are not blocked even though they are not allowed.
        listOf(
            sample(20_000L, interactive = false),
            sample(20_000L, unlocked = false),
            sample(20_000L, home = true, allowed = false),
            sample(20_000L, excluded = true, allowed = false),
        ).forEach { idle ->
            val decision = start.then(idle)
            assertFalse(decision.shouldCount)
            assertFalse(decision.appBlocked)
            // Only the 10 s up to this sample were charged; the next 60 s are not.
            assertEquals(limit - 10_000L, decision.state.then(sample(80_000L)).dailyRemainingMillis)
        }
        // After a restart the elapsed clock starts again lower, and nothing is charged for the gap.
        assertEquals(limit, start.then(sample(5_000L)).dailyRemainingMillis)
    }

    private companion object {
        /**
         * Day keys are the strings passed in, and "2026-12-16" is the day before this one.
         */
        const val DAY = "2026-12-17"
    }
}
