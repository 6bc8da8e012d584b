/*
 * Stores the guard's settings and per-day usage counters in one private SharedPreferences file,
 * and rebuilds them into UsageState and DisplayedGuardState values. loadState reads the counters
 * with defaults and clamps them. saveDecision writes a sampled state together with the limit,
 * block and counting flags. prepareSampling and grantParentBonus load the state, change it and
 * write it back through saveState. Every write uses commit, so it finishes before the call
 * returns, and the decision flags are read back only by displayedState.
 */
package com.beldeza.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.time.LocalDate

class GuardStateStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isActive(): Boolean = prefs.getBoolean(KEY_ACTIVE, false)

    fun setActive(active: Boolean) {
        // commit returns whether the write succeeded, and that result is ignored here.
        prefs.edit().putBoolean(KEY_ACTIVE, active).commit()
    }

    /**
     * An unset value defaults to 120, and stored values are clamped to 15..240, so a stored 300
     * reads as 240 and a stored 5 reads as 15.
     */
    fun dailyLimitMinutes(): Int = prefs.getInt(KEY_DAILY_MINUTES, 120).coerceIn(15, 240)

    fun allowedPackages(): Set<String> {
        // A missing key yields an empty set, and toSet hands callers a separate copy of the stored
        // set.
        return prefs.getStringSet(KEY_ALLOWED, emptySet())?.toSet().orEmpty()
    }

    /**
     * A saved day key takes precedence over the dayKey argument, which is used only before any day
     * has been stored, so moving to a new day is left to the callers. Negative stored counters
     * read as 0.
     */
    fun loadState(dayKey: String = todayKey()): UsageState = UsageState(
        dayKey = prefs.getString(KEY_DAY, null) ?: dayKey,
        dailyUsedMillis = prefs.getLong(KEY_DAILY_USED, 0L).coerceAtLeast(0L),
        bonusRemainingMillis = prefs.getLong(KEY_BONUS_REMAINING, 0L).coerceAtLeast(0L),
        clockChanged = prefs.getBoolean(KEY_CLOCK_CHANGED, false),
        lastWallMillis = prefs.getLong(KEY_LAST_WALL, 0L),
        lastElapsedMillis = prefs.getLong(KEY_LAST_ELAPSED, 0L),
        previousMode = runCatching {
            // A missing or unrecognised mode name makes valueOf throw, and runCatching turns that
            // into CountMode.NONE.
            CountMode.valueOf(prefs.getString(KEY_PREVIOUS_MODE, null) ?: CountMode.NONE.name)
        }.getOrDefault(CountMode.NONE)
    )

    fun saveDecision(decision: UsageDecision, foregroundPackage: String?) {
        val state = decision.state
        // The state fields and the decision flags go into a single commit, so readers never see
        // one without the other. A null foregroundPackage makes displayedState report null.
        prefs.edit()
            .putString(KEY_DAY, state.dayKey)
            .putLong(KEY_DAILY_USED, state.dailyUsedMillis)
            .putLong(KEY_BONUS_REMAINING, state.bonusRemainingMillis)
            .putBoolean(KEY_CLOCK_CHANGED, state.clockChanged)
            .putLong(KEY_LAST_WALL, state.lastWallMillis)
            .putLong(KEY_LAST_ELAPSED, state.lastElapsedMillis)
            .putString(KEY_PREVIOUS_MODE, state.previousMode.name)
            .putBoolean(KEY_LIMIT_REACHED, decision.limitLocked)
            .putBoolean(KEY_APP_BLOCKED, decision.appBlocked)
            .putBoolean(KEY_COUNTING, decision.shouldCount)
            .putString(KEY_FOREGROUND, foregroundPackage)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .commit()
    }

    fun prepareSampling() {
        // Keeps the day, used and bonus counters, but re-anchors both stored timestamps to the
        // present on the wall clock and on elapsedRealtime, and resets previousMode to NONE.
        saveState(
            loadState().copy(
                lastWallMillis = System.currentTimeMillis(),
                lastElapsedMillis = SystemClock.elapsedRealtime(),
                previousMode = CountMode.NONE
            )
        )
    }

    fun grantParentBonus() {
        // The bonus state and the cleared flags are written in two separate commits, so a read
        // between them can see the new bonus together with the old lock flags.
        saveState(UsagePolicy.grantBonus(loadState()))
        // 家长延长后立即清除旧锁定标志。
        prefs.edit()
            .putBoolean(KEY_LIMIT_REACHED, false)
            .putBoolean(KEY_APP_BLOCKED, false)
            .commit()
    }

    fun displayedState(): DisplayedGuardState {
        val state = loadState()
        // Remaining daily time is the limit in ms minus the time used, floored at 0. For example,
        // 120 minutes is 7,200,000 ms, so 7,500,000 ms used shows 0. The bonus is reported
        // separately and is not added here.
        val totalMillis = dailyLimitMinutes() * 60_000L
        return DisplayedGuardState(
            dayKey = state.dayKey,
            dailyRemainingMillis = (totalMillis - state.dailyUsedMillis).coerceAtLeast(0L),
            bonusRemainingMillis = state.bonusRemainingMillis,
            limitReached = prefs.getBoolean(KEY_LIMIT_REACHED, false),
            appBlocked = prefs.getBoolean(KEY_APP_BLOCKED, false),
            counting = prefs.getBoolean(KEY_COUNTING, false),
            clockChanged = state.clockChanged,
            foregroundPackage = prefs.getString(KEY_FOREGROUND, null),
            updatedAtMillis = prefs.getLong(KEY_UPDATED_AT, 0L)
        )
    }

    private fun saveState(state: UsageState) {
        // Writes the same seven state keys as saveDecision but leaves the flags, the foreground
        // package and the update time as they were.
        prefs.edit()
            .putString(KEY_DAY, state.dayKey)
            .putLong(KEY_DAILY_USED, state.dailyUsedMillis)
            .putLong(KEY_BONUS_REMAINING, state.bonusRemainingMillis)
            .putBoolean(KEY_CLOCK_CHANGED, state.clockChanged)
            .putLong(KEY_LAST_WALL, state.lastWallMillis)
            .putLong(KEY_LAST_ELAPSED, state.lastElapsedMillis)
            .putString(KEY_PREVIOUS_MODE, state.previousMode.name)
            .commit()
    }

    companion object {
        /**
         * PREFS and the next three keys are public so that other code can read or set these
         * settings directly; the remaining keys are private to this store.
         */
        const val PREFS = "beldeza_rules"
        const val KEY_ACTIVE = "control_active"
        const val KEY_ALLOWED = "allowed_packages"
        const val KEY_DAILY_MINUTES = "daily_minutes"

        private const val KEY_DAY = "usage_day"
        private const val KEY_DAILY_USED = "daily_used_ms"
        private const val KEY_BONUS_REMAINING = "bonus_remaining_ms"
        private const val KEY_CLOCK_CHANGED = "clock_changed"
        private const val KEY_LAST_WALL = "last_sample_wall_ms"
        private const val KEY_LAST_ELAPSED = "last_sample_elapsed_ms"
        private const val KEY_PREVIOUS_MODE = "previous_count_mode"
        private const val KEY_LIMIT_REACHED = "limit_reached"
        private const val KEY_APP_BLOCKED = "app_blocked"
        private const val KEY_COUNTING = "usage_counting"
        private const val KEY_FOREGROUND = "last_foreground_package"
        private const val KEY_UPDATED_AT = "usage_updated_at"

        /**
         * Uses the default time zone and ISO form (yyyy-MM-dd), which matches the dayKey values
         * stored above.
         */
        fun todayKey(): String = LocalDate.now().toString()
    }
}
