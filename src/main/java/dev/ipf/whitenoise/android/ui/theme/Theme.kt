/*
 * Turns the app state's theme mode and font scale into the Material theme for everything below it.
 * The scale is applied by replacing LocalDensity, so all sp-sized text grows while dp sizes stay
 * the same.
 */
package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

object Dimens {
    val SpaceLg = 16.dp
}

enum class ThemeMode { System, Light, Dark, Amoled }

@Composable
fun WhiteNoiseTheme(appState: WhiteNoiseAppState, content: @Composable () -> Unit) {
    val colorScheme =
        when (appState.themeMode) {
            // Follows the device's dark setting each time this recomposes.
            ThemeMode.System -> if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
            ThemeMode.Light -> lightColorScheme()
            ThemeMode.Dark -> darkColorScheme()
            // A black background and surface are what amoledSurfaceBorder checks for.
            ThemeMode.Amoled -> darkColorScheme(background = Color.Black, surface = Color.Black)
        }
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, density.fontScale * appState.fontScale),
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

@Composable
fun Modifier.amoledSurfaceBorder(shape: Shape): Modifier =
    if (MaterialTheme.colorScheme.surface == Color.Black) {
        border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
    } else {
        this
    }
