/*
 * Builds a Navigation 3 back stack of LbcNavigationKey entries that survives recomposition and
 * saved-state restoration, seeded with the start destinations only on first creation.
 */
package studio.solsanor.compose.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSerializable
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.serialization.NavBackStackSerializer
import androidx.navigation3.runtime.serialization.NavKeySerializer
import androidx.savedstate.serialization.SavedStateConfiguration
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

@Composable
fun rememberLbcNavBackStack(
    serializersModule: SerializersModule = EmptySerializersModule(),
    startDestinations: Array<out LbcNavigationKey>,
): NavBackStack<LbcNavigationKey> {

    // Keyed on serializersModule, so the configuration is rebuilt only when a different module is
    // passed.
    val navBackStackConfiguration = remember(serializersModule) {
        SavedStateConfiguration {
            this.serializersModule = serializersModule
        }
    }

    // Remembers a factory lambda, not a stack, which rememberSerializable runs only when nothing
    // was saved; keyed on the array instance.
    val initNavBackStack = remember(startDestinations) { { NavBackStack<LbcNavigationKey>(*startDestinations) } }

    return rememberSerializable(
        serializer = NavBackStackSerializer(NavKeySerializer()),
        configuration = navBackStackConfiguration,
        init = initNavBackStack,
    )
}
