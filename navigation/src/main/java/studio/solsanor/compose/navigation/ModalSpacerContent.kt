/*
 * Supplies one shared composable lambda that draws an 8 dp tall spacer, so callers reuse the same
 * instance instead of building their own.
 */
package studio.solsanor.compose.navigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val modalSpacerContent: @Composable () -> Unit =
    {
        Spacer(modifier = Modifier.height(8.dp))
    }
