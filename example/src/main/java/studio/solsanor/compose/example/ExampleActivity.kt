/*
 * Runs a small Compose app that puts the navigation, accessibility and crop libraries side by
 * side. The activity builds a back stack that starts at Home, wraps it in a NavigationHelper made
 * with the activity as its context, and hands both to LbcNavHost. Every destination is registered
 * in one SerializersModule so the stack's keys can be serialized, and each draws its title and
 * content through Destination.Screen, with the helper as its scope. Crop reads its picture from
 * the Intent data, so the app needs a file Uri to reach that screen.
 */
package studio.solsanor.compose.example

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import studio.solsanor.compose.accessibility.state.rememberAccessibilityState
import studio.solsanor.compose.lbccrop.LbCropUtils
import studio.solsanor.compose.lbccrop.LbCropView
import studio.solsanor.compose.lbccrop.LbCropViewState
import studio.solsanor.compose.navigation.LbcDestination
import studio.solsanor.compose.navigation.LbcNavHost
import studio.solsanor.compose.navigation.LbcNavigationKey
import studio.solsanor.compose.navigation.LbcNavigationScreen
import studio.solsanor.compose.navigation.NavigationHelper
import studio.solsanor.compose.navigation.rememberLbcNavBackStack
import studio.solsanor.compose.navigation.utils.animatedTopBarModifier

/**
 * The library as an app joins it. The Intent's data is the picture that the crop screen works on.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // The first argument of LbcNavigationKey is the modal flag, so Home starts as the
                // single non-modal root entry; the module tells the stack how to serialize every
                // destination it may hold.
                val backStack = rememberLbcNavBackStack(destinations, arrayOf(LbcNavigationKey(false, Home)))
                // Keyed on the back stack, so a new helper is only made for a new stack; passing
                // the activity itself is what lets Crop cast navigation.context back to
                // ComponentActivity.
                val navigation = remember(backStack) { NavigationHelper(this, backStack) }
                LbcNavHost(backStack, navigation, modalBackgroundColor = Color(0xFFE3F2FD))
            }
        }
    }
}

/**
 * Each destination pushed on the stack must be listed here as a polymorphic subclass of
 * LbcDestination, because kotlinx.serialization refuses to serialize a subclass that is not
 * registered.
 */
private val destinations = SerializersModule {
    polymorphic(LbcDestination::class) {
        subclass(Home::class)
        subclass(Details::class)
        subclass(Sheet::class)
        subclass(Crop::class)
    }
}

/**
 * Each destination is its own screen: a top bar with its title, then its content.
 */
@Serializable
sealed class Destination : LbcDestination<@Contextual NavigationHelper>(), LbcNavigationScreen<NavigationHelper> {
    abstract val title: String

    /**
     * Called from inside Screen's Column, which is why it is a ColumnScope extension and can stack
     * its children with the Column's 8 dp spacing.
     */
    @Composable
    abstract fun ColumnScope.Content(navigation: NavigationHelper)

    /**
     * The destination serves as its own screen, so Screen below is what the host draws for it.
     */
    @Composable
    override fun getLbcNavigationScreen() = this

    /**
     * The scope handed to Screen is the helper itself, which is how Content gets the helper it
     * navigates with.
     */
    override fun getNavScope(navigationHelper: NavigationHelper) = navigationHelper

    @Composable
    override fun Screen(navScope: NavigationHelper) {
        // safeDrawingPadding keeps the title and buttons clear of the system bars and cutouts
        // before the 16 dp inner padding is added.
        Column(Modifier.safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, Modifier.animatedTopBarModifier(), style = MaterialTheme.typography.titleLarge)
            Content(navScope)
        }
    }
}

@Serializable
data object Home : Destination() {
    override val title get() = "Library example"

    @Composable
    override fun ColumnScope.Content(navigation: NavigationHelper) {
        val accessibility = rememberAccessibilityState()
        Text("Accessibility: ${accessibility.isAccessibilityEnabled}, touch exploration: ${accessibility.isTouchExplorationEnabled}")
        Button({ navigation.navigate(Details) }) { Text("Open a screen") }
        // modal opens Sheet step 1 over Home as a modal, not as a plain screen push.
        Button({ navigation.modal(Sheet(step = 1)) }) { Text("Open a modal") }
        Button({ navigation.navigate(Crop) }) { Text("Crop the picture") }
    }
}

@Serializable
data object Details : Destination() {
    override val title get() = "A screen"

    @Composable
    override fun ColumnScope.Content(navigation: NavigationHelper) {
        Button({ navigation.popBackStack() }) { Text("Back") }
    }
}

/**
 * A data class holding the step number, so every step is a distinct destination with its own
 * title.
 */
@Serializable
data class Sheet(val step: Int) : Destination() {
    override val title get() = "Modal, step $step"

    @Composable
    override fun ColumnScope.Content(navigation: NavigationHelper) {
        // Navigating while a modal is on top keeps the new step inside the same modal group, so
        // step 2 slides in within the open sheet instead of opening another one.
        Button({ navigation.navigate(Sheet(step + 1)) }) { Text("Next step") }
        // Pops every modal entry from the top down to the first plain screen, which is Home when
        // the sheet was opened from there.
        Button({ navigation.popAllModals() }) { Text("Close all modals") }
    }
}

@Serializable
data object Crop : Destination() {
    override val title get() = "Crop"

    @Composable
    override fun ColumnScope.Content(navigation: NavigationHelper) {
        val context = navigation.context
        val state = remember {
            // remember without keys builds the state once while Crop stays composed; a launch
            // without Intent data throws IllegalStateException here, and the data must be a file
            // Uri because LbCropViewState turns it into a File.
            val picture = (context as ComponentActivity).intent.data ?: error("Start the example with a picture")
            // The picture is copied to crop-work.jpg in the cache, and rotations rewrite that
            // copy, never the picture passed in.
            LbCropViewState(picture, File(context.cacheDir, "crop-work.jpg"), LbCropUtils(Dispatchers.IO))
        }
        val scope = rememberCoroutineScope()
        // Stays empty until the first crop finishes.
        var cropped by remember { mutableStateOf("") }
        LbCropView(state, Modifier.fillMaxWidth().aspectRatio(1f))
        // Turns the working copy 90 degrees clockwise and rewrites it, which makes the view load
        // it again.
        Button({ scope.launch { state.rotate(90f) } }) { Text("Rotate") }
        Button({
            scope.launch {
                val file = File(context.cacheDir, "cropped.jpg")
                // Writes what the crop zone shows to cropped.jpg as a JPEG before the size is read
                // back.
                state.crop(file)
                // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and loads
                // no pixels, so the size can be shown without holding a second bitmap.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                cropped = "Cropped: ${bounds.outWidth} x ${bounds.outHeight}"
            }
        }) { Text("Crop") }
        Text(cropped)
    }
}
