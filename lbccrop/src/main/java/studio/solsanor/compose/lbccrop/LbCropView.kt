/*
 * Shows the image stored in the state's temp file, loaded with Coil, and lets the user pinch and
 * pan it through the state's shared zoom state. When loading succeeds, the image's intrinsic size
 * is passed to the state, and each layout pass records the on-screen crop zone size. Every scale
 * change restarts an effect that, after a short pause, animates the scale back into the state's
 * min-to-max range. State setup starts once when the view enters composition.
 */
package studio.solsanor.compose.lbccrop

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import androidx.core.net.toUri
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.engawapg.lib.zoomable.zoomable

/**
 * Composable used to display the image to crop. This Composable handles zoom and scroll. On Dispose, it clears the
 * state.
 */
@Composable
fun LbCropView(
    state: LbCropViewState,
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()

    // Until the state reports ready, nothing is drawn, though the effects below are still set up.
    if (state.readyToCompose) {
        val croppableImageRequest = ImageRequest.Builder(LocalContext.current)
            .data(state.tempFile.toUri())
            .memoryCacheKey(state.key.toString())
            .build()

        val painter: AsyncImagePainter = rememberAsyncImagePainter(
            croppableImageRequest,
            onState = { imageState ->
                if (imageState is AsyncImagePainter.State.Success) {
                    coroutineScope.launch {
                        state.onImageReady(imageState.painter.intrinsicSize)
                    }
                }
            },
        )

        Image(
            painter = painter,
            contentDescription = null,
            modifier = modifier
                .zIndex(1f)
                .clipToBounds()
                .onGloballyPositioned {
                    // The size is in pixels and is refreshed whenever the layout's position or
                    // size changes.
                    state.cropZoneSize = it.size.toSize()
                }
                .zoomable(
                    zoomState = state.zoomState,
                    // Zoom stays enabled while the scale is within a small tolerance above the max scale
                    state.zoomState.scale <= state.maxScale * 1.05f,
                ),
        )
    }

    var repositioningJob: Job? by remember { mutableStateOf(null) }
    LaunchedEffect(state.zoomState.scale) {
        // Scale changes made before the state is ready never schedule a snap.
        if (!state.readyToCompose) return@LaunchedEffect

        // Cancels a snap still waiting out its delay, so only the latest scale change decides the
        // correction.
        repositioningJob?.cancel()
        when {
            state.zoomState.scale < state.minScale -> {
                repositioningJob = coroutineScope.launch {
                    // The snap back to minScale waits 300 ms after the scale change; a later
                    // change cancels it until then, but not the scale changes of its own animation.
                    delay(300)
                    // Dropping the reference before animating means the effect runs fired by this
                    // animation find nothing to cancel.
                    repositioningJob = null
                    state.zoomState.changeScale(
                        targetScale = state.minScale,
                        position = Offset(state.zoomState.offsetX, state.zoomState.offsetY),
                    )
                }
            }

            state.zoomState.scale > state.maxScale -> {
                repositioningJob = coroutineScope.launch {
                    delay(300)
                    repositioningJob = null
                    // Example: a maxScale of 3 and a scale of 4 give a ratio of 0.75, so an
                    // offsetX of 60 becomes a target position x of 80.
                    val ratio = state.maxScale / state.zoomState.scale
                    state.zoomState.changeScale(
                        targetScale = state.maxScale,
                        position = Offset(state.zoomState.offsetX / ratio, state.zoomState.offsetY / ratio),
                    )
                }
            }
        }
    }

    // Keyed on Unit, so initState starts once when the view enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            state.initState()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            state.clear()
        }
    }
}
