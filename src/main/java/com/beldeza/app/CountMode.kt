/*
 * Three count modes, NONE, DAILY and BONUS, with no extra data.
 */
package com.beldeza.app

enum class CountMode { NONE, DAILY, BONUS }
