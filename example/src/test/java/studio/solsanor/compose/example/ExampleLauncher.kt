/*
 * Starts the example app under Robolectric with a generated picture and saves a screenshot of what
 * the activity shows. The test writes a JPEG of four coloured bands to the cache, starts
 * ExampleActivity with that file as its Intent data, lets the main looper run for two seconds and
 * then draws the window's decor view into a bitmap. The result lands in target/example.png under
 * the working directory, and the test asserts nothing.
 */
package studio.solsanor.compose.example

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the example under Robolectric, the Android host here: `mvn test -Dtest=ExampleLauncher`.
 * It writes a picture, starts [ExampleActivity] with it and saves what shows as target/example.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleLauncher {
    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val picture = File(context.cacheDir, "picture.jpg")
        val bands = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW).forEachIndexed { index, color ->
            Canvas(bands).apply { clipRect(index * 100, 0, index * 100 + 100, 300) }.drawColor(color)
        }
        picture.outputStream().use { bands.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // Uri.fromFile gives a file Uri, the only kind LbCropViewState can copy from.
        val intent = Intent(context, ExampleActivity::class.java).setData(Uri.fromFile(picture))
        ActivityScenario.launch<ExampleActivity>(intent).use { scenario ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's measured size, so the capture covers the whole
                // window.
                val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(screen))
                val png = File("target/example.png").absoluteFile
                png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("The example started; what it shows is saved in $png")
            }
        }
    }
}
