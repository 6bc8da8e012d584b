/*
 * Reasons passed to LockActivity by name, each choosing its own lock texts.
 */
package com.beldeza.app

enum class LockReason {
    TIME_LIMIT,
    APP_NOT_ALLOWED,
    CLOCK_CHANGED,
    PERMISSION_MISSING
}
