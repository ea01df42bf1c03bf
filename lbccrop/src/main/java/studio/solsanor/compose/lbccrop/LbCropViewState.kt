package studio.solsanor.compose.lbccrop

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.core.net.toFile
import androidx.core.net.toUri
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.engawapg.lib.zoomable.ZoomState

/**
 * State of [LbCropView]. The picture to crop ([uri], a file) is copied into [tempFile], which the
 * view shows and which [rotate] and [crop] work on.
 */
@Stable
class LbCropViewState(
    private val uri: Uri,
    val tempFile: File,
    private val lbCropUtils: LbCropUtils,
) {
    var readyToCompose by mutableStateOf(false)
        private set

    /**
     * Changes whenever [tempFile] is rewritten, so that the view loads it again.
     */
    var key by mutableStateOf(Uuid.random())
        private set

    /**
     * Its own limit is left open: [LbCropView] brings the zoom back into [minScale, maxScale].
     */
    var zoomState by mutableStateOf(ZoomState(maxScale = Float.MAX_VALUE))
        private set

    /**
     * The zoom at which the picture, fitted in the crop zone, just covers it: the starting zoom.
     */
    var minScale by mutableFloatStateOf(1f)
        private set
    val maxScale get() = minScale * MaxZoom
    var cropZoneSize = Size.Zero

    suspend fun initState() {
        withContext(Dispatchers.IO) { uri.toFile().copyTo(tempFile, overwrite = true) }
        readyToCompose = true
    }

    fun onImageReady(imageSize: Size) {
        val fit = min(cropZoneSize.width / imageSize.width, cropZoneSize.height / imageSize.height)
        minScale = max(cropZoneSize.width / imageSize.width, cropZoneSize.height / imageSize.height) / fit
        zoomState = ZoomState(maxScale = Float.MAX_VALUE, contentSize = imageSize, initialScale = minScale)
    }

    /**
     * Turns the picture by [rotationAngle] degrees, clockwise.
     */
    suspend fun rotate(rotationAngle: Float) {
        val rotated = lbCropUtils.rotateImage(tempFile.toUri(), rotationAngle)
        lbCropUtils.saveBitmapInFile(rotated, tempFile) { key = Uuid.random() }
    }

    /**
     * Saves what the crop zone shows into [destinationFile], as a JPEG.
     */
    suspend fun crop(destinationFile: File) {
        val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(tempFile.path) }
        val query = CropImageQuery(
            originalBitmap = bitmap,
            width = cropZoneSize.width,
            height = cropZoneSize.height,
            scale = zoomState.scale,
            originalScale = minScale,
            offsetX = zoomState.offsetX,
            offsetY = zoomState.offsetY,
        )
        lbCropUtils.saveBitmapInFile(lbCropUtils.cropImage(query), destinationFile) {}
    }

    fun clear() {
        tempFile.delete()
        readyToCompose = false
    }

    private companion object {
        /**
         * How far past the starting zoom the picture may be zoomed in.
         */
        const val MaxZoom = 4f
    }
}
