package studio.solsanor.compose.lbccrop

import android.graphics.Bitmap

/**
 * What [LbCropUtils.cropImage] needs: the picture, the crop zone's size on screen, the zoom shown
 * and the zoom at which the picture just covers the crop zone, and the picture's on-screen offset.
 */
internal data class CropImageQuery(
    val originalBitmap: Bitmap,
    val width: Float,
    val height: Float,
    val scale: Float,
    val originalScale: Float,
    val offsetX: Float,
    val offsetY: Float,
)
