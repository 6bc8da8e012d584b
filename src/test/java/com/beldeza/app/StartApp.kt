/*
 * Takes the launcher component from the package manager, loads that class by name and builds the
 * activity through its lifecycle with real native drawing. It then drains the main looper, draws
 * the window into a bitmap, draws any open dialog on top, and writes the result as a PNG.
 */
package com.beldeza.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start, not a test: Robolectric, in Android's place, launches the manifest's launcher
 * activity, lets it settle and writes what the screen shows to target/screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        // Runs posted work, so the layout is settled and any dialog shown at start is open before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        // The size comes from the laid-out decor view. createBitmap rejects a zero width or
        // height, so a window that was never laid out fails here.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        // A dialog has its own window outside the activity's decor view, so it is drawn
        // separately. It is shifted by half the size difference to centre it: a 1080×1920 screen
        // and a 900×600 dialog give an offset of (90, 660).
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { dialog ->
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
