package com.beldeza.app

import android.content.Context

/**
 * Keeps the parent PIN as a salt and a hash in the app's preferences; the PIN itself is never
 * stored.
 */
class PinStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasPin(): Boolean = prefs.contains(KEY_HASH)

    fun set(pin: String) {
        val salt = PinHasher.newSalt()
        prefs.edit().putString(KEY_SALT, salt).putString(KEY_HASH, PinHasher.hash(pin, salt)).commit()
    }

    /**
     * False for a wrong PIN, a PIN of the wrong form, or when no PIN is set.
     */
    fun verify(pin: String): Boolean {
        if (!PinHasher.isValidFormat(pin)) return false
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val hash = prefs.getString(KEY_HASH, null) ?: return false
        return PinHasher.matches(pin, salt, hash)
    }

    private companion object {
        const val PREFS = "beldeza_parent_pin"
        const val KEY_SALT = "pin_salt"
        const val KEY_HASH = "pin_hash"
    }
}
