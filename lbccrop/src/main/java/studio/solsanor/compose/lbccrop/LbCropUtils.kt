/*
 * Bitmap helpers for a crop screen: they rotate a bitmap or an image file, crop a bitmap to a
 * zoomed and panned crop zone, and save a bitmap as a JPEG file. Each suspend function runs its
 * work on the injected dispatcher through withContext. cropImage first scales the source so it
 * fills the crop zone, then maps the zoom and pan offsets into that scaled bitmap's pixels.
 */
package studio.solsanor.compose.lbccrop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class LbCropUtils(
    private val coroutineDispatcher: CoroutineDispatcher
) {
    /**
     * The bitmap is written at JPEG quality 100, and the stream closes before onSuccess runs; if
     * opening or writing the file throws, onSuccess is not called.
     */
    internal suspend fun saveBitmapInFile(bitmap: Bitmap, destinationFile: File, onSuccess: () -> Unit) = withContext(coroutineDispatcher) {
        FileOutputStream(destinationFile).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        onSuccess()
    }

    internal suspend fun cropImage(query: CropImageQuery): Bitmap = withContext(coroutineDispatcher) {
        val originalWidth = query.originalBitmap.width
        val originalHeight = query.originalBitmap.height
        val isImageVertical = originalHeight > originalWidth
        // For a 1000x2000 vertical source and a query width of 500, scale is 0.5, which gives a
        // 500x1000 bitmap whose width matches the crop zone.
        val scale: Float = if (isImageVertical) {
            query.width / query.originalBitmap.width
        } else {
            query.height / query.originalBitmap.height
        }
        val matrix = Matrix()
        matrix.setScale(scale, scale)

        val scaledBitmap = Bitmap.createBitmap(
            query.originalBitmap,
            0,
            0,
            query.originalBitmap.width,
            query.originalBitmap.height,
            matrix,
            false
        )

        val scaledImageWidth = scaledBitmap.width
        val scaledImageHeight = scaledBitmap.height

        // With scale 2 and originalScale 1, the zoom is 2, so a 500-pixel-wide crop zone covers
        // 250 pixels of the scaled bitmap.
        val zoomToApply = query.scale / query.originalScale

        val transposedCropZoneWidth = query.width / zoomToApply
        val transposedCropZoneHeight = query.height / zoomToApply

        // The crop zone is centred, then shifted against the pan offset divided by the zoom; for a
        // height of 1000, a zone of 250, offsetY 100 and zoom 2, the result is 375 - 50 = 325.
        val translationY =
            (((scaledImageHeight - transposedCropZoneHeight) / 2) - (query.offsetY / zoomToApply)).toInt()
        val translationX =
            (((scaledImageWidth - transposedCropZoneWidth) / 2) - (query.offsetX / zoomToApply)).toInt()

        // Clamp the crop origin so the crop zone stays inside the scaled bitmap
        val maxY = abs((scaledImageHeight - transposedCropZoneHeight).toInt())
        val maxX = abs((scaledImageWidth - transposedCropZoneWidth).toInt())
        // If createBitmap throws, the error is logged and the uncropped original is returned.
        return@withContext try {
            Bitmap.createBitmap(
                scaledBitmap,
                min(max(translationX, 0), maxX),
                min(
                    max(translationY, 0),
                    maxY
                ),
                transposedCropZoneWidth.toInt(),
                transposedCropZoneHeight.toInt(),
                null,
                false
            )
        } catch (exception: Exception) {
            Log.e("CropImageException", exception.toString())
            query.originalBitmap
        }
    }

    /**
     * A null Uri path becomes an empty string, and a failed decode throws at the !! assertion.
     */
    internal suspend fun rotateImage(fileUri: Uri, rotationAngle: Float): Bitmap = withContext(coroutineDispatcher) {
        val path = fileUri.path ?: ""
        val originalBitmap = BitmapFactory.decodeFile(path)
        rotateImage(originalBitmap!!, rotationAngle)
    }

    /**
     * createBitmap sizes its output to the rotated bounds, so a 90° turn swaps width and height.
     */
    internal suspend fun rotateImage(bitmap: Bitmap, rotationAngle: Float): Bitmap = withContext(coroutineDispatcher) {
        val width = bitmap.width
        val height = bitmap.height
        val matrix = Matrix()
        matrix.setRotate(rotationAngle)
        Bitmap.createBitmap(
            bitmap,
            0,
            0,
            width,
            height,
            matrix,
            false,
        )
    }
}
