/*
 * Tests the parent PIN, both through MainActivity's dialogs and directly on PinStore and
 * PinHasher. On the first launch the PIN is entered twice and the permission guide then opens. On
 * later launches the PIN is entered once, and the controls stay disabled until it matches. A
 * changed PIN replaces the old one. TestSupport.answer fills in a dialog's fields, confirms the
 * dialog, and returns the fields.
 */
package com.beldeza.app

import android.widget.Button
import android.widget.TextView
import com.beldeza.app.TestSupport.answer
import com.beldeza.app.TestSupport.app
import com.beldeza.app.TestSupport.idle
import com.beldeza.app.TestSupport.latestDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentPinTest {
    @Before
    fun setUp() = TestSupport.newProcess()

    @Test
    fun pinIsSetOnFirstEntryAndAskedAtTheNext() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The dialog is posted, so the looper must run before latestDialog can find it.
        idle()
        val setup = latestDialog()
        // A mismatch keeps the dialog open with its error.
        val fields = answer(setup, "1234", "1243")
        assertTrue(setup.isShowing)
        assertEquals("两次输入不一致", fields[1].error)
        answer(setup, "1234", "1234")
        assertFalse(setup.isShowing)
        assertTrue(first.get().findViewById<Button>(R.id.btnControl).isEnabled)
        // The guide opens by itself after the first entry.
        assertEquals(
            PermissionGuideActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className
        )
        // The first activity is taken out of the foreground before a second instance starts as a
        // new entry.
        first.pause().stop()

        val next = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val entry = latestDialog()
        val pin = answer(entry, "9999").single()
        assertTrue(entry.isShowing)
        assertEquals("PIN 不正确", pin.error)
        // A wrong PIN leaves all parent controls disabled.
        assertFalse(next.get().findViewById<Button>(R.id.btnControl).isEnabled)
        answer(entry, "1234")
        assertFalse(entry.isShowing)
        assertTrue(next.get().findViewById<Button>(R.id.btnControl).isEnabled)
        assertEquals("家长设置已解锁；离开页面后会自动锁定", next.get().findViewById<TextView>(R.id.tvParentState).text)
    }

    @Test
    fun changedPinReplacesTheOldOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        answer(latestDialog(), "1234", "1234")
        activity.findViewById<Button>(R.id.btnChangePin).performClick()
        idle()
        answer(latestDialog(), "55667788", "55667788")
        val store = PinStore(app)
        // The second set replaced both the salt and the hash, so the first PIN no longer matches.
        assertFalse(store.verify("1234"))
        assertTrue(store.verify("55667788"))
    }

    @Test
    fun pinRules() {
        val store = PinStore(app)
        assertFalse(store.hasPin())
        assertFalse(store.verify("1234"))
        assertFalse(PinHasher.isValidFormat("123"))
        assertTrue(PinHasher.isValidFormat("1234"))
        assertTrue(PinHasher.isValidFormat("12345678"))
        assertFalse(PinHasher.isValidFormat("123456789"))
        assertFalse(PinHasher.isValidFormat("12a4"))
        // Digits from other scripts fail because isValidFormat accepts only the characters '0' to
        // '9'.
        assertFalse(PinHasher.isValidFormat("١٢٣٤"))
        store.set("2468")
        assertTrue(store.hasPin())
        assertTrue(store.verify("2468"))
        assertFalse(store.verify("2469"))
        // Five digits is a valid format, so this is rejected only because the hash does not match.
        assertFalse(store.verify("02468"))
        // Only a salted hash is kept: the same PIN set twice is stored differently.
        val saved = app.getSharedPreferences("beldeza_parent_pin", 0).all.values.joinToString()
        assertFalse(saved.contains("2468"))
        store.set("2468")
        // Each set draws a new salt, so the same PIN is stored with different values.
        assertFalse(saved == app.getSharedPreferences("beldeza_parent_pin", 0).all.values.joinToString())
    }
}
