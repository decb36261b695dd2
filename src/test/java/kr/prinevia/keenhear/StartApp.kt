/*
 * Boots the whole app inside a Robolectric test and saves a picture of the first frame, as a smoke
 * check that startup reaches a ready player.
 */
package kr.prinevia.keenhear

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import kr.prinevia.keenhear.data.Log
import kr.prinevia.keenhear.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric is the Android host. KeenhearApp and MainActivity are created, the main
 * looper idled, the window drawn to target/keenhear.png and the log tail printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main-thread work queued during setup, such as first composition, before the
        // window is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size: 400 dp wide at xhdpi's 2 px per dp
        // gives 800 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/keenhear.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}\n--- Keenhear.log ---\n${Log.tail(3000)}")
        // Passes only if startup wrote the player-ready line into the log.
        assertTrue(Log.tail().contains("player ready"))
    }
}
