/*
 * One snapshot of device and foreground-app status, timestamped by both wall clock and elapsed
 * time.
 */
package com.beldeza.app

data class UsageSample(
    val dayKey: String,
    val wallMillis: Long,
    val elapsedMillis: Long,
    val interactive: Boolean,
    val unlocked: Boolean,
    val foregroundPackage: String?,
    val allowedPackage: Boolean,
    val homePackage: Boolean,
    val excludedSystemPackage: Boolean
)
