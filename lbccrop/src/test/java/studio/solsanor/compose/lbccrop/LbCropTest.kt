/*
 * Checks LbCropView and LbCropViewState against a 200 x 100 picture of four coloured bands whose
 * expected crops can be worked out by hand. cropView writes the picture, shows it in a 100 x 100
 * crop zone and waits for the starting zoom; the tests then read colours off the screen or off
 * saved files. colorAt matches each pixel to the nearest band colour, so JPEG noise does not
 * change the result. The shown flag lets a test remove the view to check clearing, and scope lets
 * it launch zoom changes from the composition.
 */
package studio.solsanor.compose.lbccrop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LbCropTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    private val utils = LbCropUtils(Dispatchers.IO)
    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)

    /**
     * 200 x 100, in four upright bands from left to right: red, green, blue, yellow.
     */
    private val picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
        // x / 50 picks the band: x 0 to 49 is red, 50 to 99 green, 100 to 149 blue and 150 to 199
        // yellow.
        for (x in 0 until 200) for (y in 0 until 100) setPixel(x, y, colors[x / 50])
    }

    /**
     * Returns the band colour with the smallest summed red, green and blue difference, so a
     * slightly shifted JPEG pixel still counts as its band.
     */
    private fun Bitmap.colorAt(x: Int, y: Int) = getPixel(x, y).let { pixel ->
        colors.minBy { abs(Color.red(it) - Color.red(pixel)) + abs(Color.green(it) - Color.green(pixel)) + abs(Color.blue(it) - Color.blue(pixel)) }
    }

    /**
     * Setting this to false removes LbCropView from the composition, which the first test uses to
     * check what happens on exit.
     */
    private var shown by mutableStateOf(true)
    /**
     * Captured from the composition so tests can launch suspend calls on ZoomState from outside
     * it.
     */
    private lateinit var scope: CoroutineScope

    /**
     * Shows the picture in a 100 x 100 crop zone, until the picture is ready at its starting zoom.
     */
    private fun cropView(): LbCropViewState {
        val file = folder.newFile("picture.jpg")
        // Saving through the library writes a JPEG file that the state can copy from.
        runBlocking { utils.saveBitmapInFile(picture, file) {} }
        val state = LbCropViewState(Uri.fromFile(file), File(folder.root, "work.jpg"), utils)
        rule.setContent {
            scope = rememberCoroutineScope()
            Box(Modifier.size(100.dp)) {
                if (shown) LbCropView(state, Modifier.size(100.dp))
            }
        }
        // minScale only rises above 1 once onImageReady has run: for 200 x 100 in a 100 x 100
        // zone, fit is min(0.5, 1) = 0.5 and minScale is max(0.5, 1) / 0.5 = 2.
        drawUntil { state.minScale > 1f }
        return state
    }

    private fun screen() = rule.onRoot().captureToImage().asAndroidBitmap()

    /**
     * The view loads its picture at the size it is drawn at, so each try draws it.
     */
    private fun drawUntil(condition: () -> Boolean) {
        // Capturing the screen in each check forces a frame, so the view lays out and loads its
        // picture between checks.
        rule.waitUntil(5_000) { screen().let { condition() } }
        rule.waitForIdle()
    }

    @Test
    fun showsThePictureSnapsTheZoomBackAndClearsOnExit() {
        val state = cropView()
        assertTrue(state.readyToCompose)
        assertEquals(Size(100f, 100f), state.cropZoneSize)
        assertEquals(2f, state.zoomState.scale)
        // Zoom 2 of the fitted 100 x 50 picture makes it 200 x 100 and centred, so the zone shows
        // picture x 50 to 149: screen x 25 falls on green and x 75 on blue.
        assertEquals(listOf(Color.GREEN, Color.BLUE), screen().run { listOf(colorAt(25, 50), colorAt(75, 50)) })

        // Asks for zoom 9, past maxScale of 2 x 4 = 8; once the clock moves on, the view must have
        // brought it back to exactly 8.
        rule.runOnIdle { scope.launch { state.zoomState.changeScale(state.maxScale + 1f, Offset.Zero) } }
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        assertEquals(state.maxScale, state.zoomState.scale)

        // Removing the view must reset readyToCompose and delete the working copy.
        shown = false
        rule.waitForIdle()
        assertFalse(state.readyToCompose)
        assertFalse(state.tempFile.exists())
    }

    @Test
    fun cropsTheCentreAtTheStartingZoom() {
        val state = cropView()
        val cropped = File(folder.root, "cropped.jpg")
        // At the starting zoom with no offset, the crop must be the same centre 100 x 100 that the
        // screen shows.
        runBlocking { state.crop(cropped) }
        val bitmap = BitmapFactory.decodeFile(cropped.path)
        assertEquals(100 to 100, bitmap.width to bitmap.height)
        assertEquals(listOf(Color.GREEN, Color.BLUE), listOf(bitmap.colorAt(25, 50), bitmap.colorAt(75, 50)))
    }

    @Test
    fun rotatesAndShowsTheTurnedPicture() {
        val state = cropView()
        val zoomState = state.zoomState
        runBlocking { state.rotate(90f) }
        // The view builds a new ZoomState once it has loaded the rotated file, so a changed
        // identity means the turned picture is in place.
        drawUntil { state.zoomState !== zoomState }
        val turned = BitmapFactory.decodeFile(state.tempFile.path)
        assertEquals(100 to 200, turned.width to turned.height)
        // Turned clockwise, the bands run from red at the top to yellow at the bottom; the 100 x
        // 200 picture again gets minScale 2, so the zone shows y 50 to 149, green above and blue
        // below.
        assertEquals(listOf(Color.GREEN, Color.BLUE), screen().run { listOf(colorAt(50, 25), colorAt(50, 75)) })
    }

    @Test
    fun cropImageFollowsOffsetAndZoom() = runBlocking {
        // Builds queries for the 200 x 100 picture with originalScale 2 and a 100 x 100 zone, so
        // scale 2 means the starting zoom.
        fun query(scale: Float, offsetX: Float = 0f, width: Float = 100f) =
            CropImageQuery(picture, width, 100f, scale, originalScale = 2f, offsetX = offsetX, offsetY = 0f)

        // An offset of 50 at the starting zoom must move the window from the centre to the left
        // half, red then green.
        val moved = utils.cropImage(query(2f, offsetX = 50f))
        assertEquals(listOf(Color.RED, Color.GREEN), listOf(moved.colorAt(25, 50), moved.colorAt(75, 50)))
        // Doubling the zoom must halve the window to 50 x 50 around the centre, picture x 75 to
        // 124, so x 10 is green and x 40 blue.
        val zoomed = utils.cropImage(query(4f))
        assertEquals(50 to 50, zoomed.width to zoomed.height)
        assertEquals(listOf(Color.GREEN, Color.BLUE), listOf(zoomed.colorAt(10, 25), zoomed.colorAt(40, 25)))
        // A zoom below originalScale must hand back the very same bitmap, with nothing cut out.
        assertSame(picture, utils.cropImage(query(1f)))
    }

    @Test
    fun rotateImageThrowsOnAFileThatDoesNotDecode() {
        // A text file that BitmapFactory cannot decode, for which rotateImage is expected to throw
        // NullPointerException.
        val notAPicture = folder.newFile("notes.txt").apply { writeText("no picture") }
        assertThrows(NullPointerException::class.java) {
            runBlocking { utils.rotateImage(Uri.fromFile(notAPicture), 90f) }
        }
    }
}
