/*
 * Runs each guard check under one lock. It builds a usage sample from the foreground package and
 * the power and lock state, advances the stored state through UsagePolicy, saves the decision,
 * updates the reminder and may show the lock screen. Bonus grants take the same lock, so their
 * store writes don't interleave with an evaluation. A parent setup session suppresses the lock
 * screen for five minutes of elapsed time.
 */
package com.beldeza.app

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

object GuardController {
    private const val PARENT_SETUP_WINDOW_MILLIS = 5 * 60 * 1000L
    @Volatile private var foregroundDetector: ForegroundAppDetector? = null
    /**
     * Elapsed-realtime deadline, where 0 means no session; elapsed time is unaffected by wall
     * clock changes.
     */
    @Volatile private var parentSetupUntilElapsed: Long = 0L
    private val evaluationLock = Any()

    fun evaluate(context: Context, packageHint: String? = null): UsageDecision? {
        synchronized(evaluationLock) {
            val appContext = context.applicationContext
            val store = GuardStateStore(appContext)
            // An inactive store skips sampling and returns null, with nothing saved or shown.
            if (!store.isActive()) return null

            val detector = foregroundDetector ?: ForegroundAppDetector(appContext).also {
                foregroundDetector = it
            }
            // A hint from the accessibility event wins; otherwise the detector resolves the
            // package, which may be null.
            val activePackage = packageHint ?: detector.currentPackage()
            val powerManager = appContext.getSystemService(PowerManager::class.java)
            val keyguardManager = appContext.getSystemService(KeyguardManager::class.java)
            val allowedPackages = store.allowedPackages()
            val transientPackages = detector.transientSystemPackages()
            // Both usage access and the enabled accessibility service are needed; lacking either
            // one leads to a permission lock below.
            val hasRequiredAccess = detector.hasUsageAccess() && GuardAccessibilityService.isEnabled(appContext)
            val sample = UsageSample(
                dayKey = GuardStateStore.todayKey(),
                wallMillis = System.currentTimeMillis(),
                elapsedMillis = SystemClock.elapsedRealtime(),
                interactive = powerManager.isInteractive,
                unlocked = !keyguardManager.isKeyguardLocked,
                foregroundPackage = activePackage,
                allowedPackage = activePackage in allowedPackages,
                homePackage = activePackage in detector.homePackages(),
                excludedSystemPackage = activePackage in transientPackages,
            )

            // For example, a daily limit of 30 minutes becomes 1,800,000 ms.
            val decision = UsagePolicy.advance(
                previous = store.loadState(sample.dayKey),
                sample = sample,
                dailyLimitMillis = store.dailyLimitMinutes() * 60_000L,
            )
            store.saveDecision(decision, activePackage)
            UsageReminderNotifier.update(appContext, decision)

            // While a parent setup session is open, no lock screen is shown.
            val parentSetupActive = SystemClock.elapsedRealtime() < parentSetupUntilElapsed

            if (sample.interactive && sample.unlocked && !parentSetupActive) {
                // Only the first true case shows a lock: a clock change outranks missing access,
                // then the time limit, then a blocked app.
                when {
                    decision.state.clockChanged -> LockActivity.show(
                        appContext,
                        LockReason.CLOCK_CHANGED,
                        activePackage,
                    )
                    !hasRequiredAccess -> LockActivity.show(
                        appContext,
                        LockReason.PERMISSION_MISSING,
                        activePackage,
                    )
                    decision.limitLocked -> LockActivity.show(
                        appContext,
                        LockReason.TIME_LIMIT,
                        activePackage,
                    )
                    decision.appBlocked -> LockActivity.show(
                        appContext,
                        LockReason.APP_NOT_ALLOWED,
                        activePackage,
                    )
                }
            }

            return decision
        }
    }

    fun grantParentBonus(context: Context) {
        synchronized(evaluationLock) {
            GuardStateStore(context.applicationContext).grantParentBonus()
        }
    }

    fun beginParentSetupSession() {
        // Calling again restarts the five-minute window from now rather than adding to it.
        parentSetupUntilElapsed = SystemClock.elapsedRealtime() + PARENT_SETUP_WINDOW_MILLIS
    }
}
