/*
 * Wraps a group of settings rows in a titled, rounded card. It tells the rows inside that they are
 * in a card through a composition local.
 */
package dev.ipf.whitenoise.android.ui.common

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.ui.theme.amoledSurfaceBorder

/**
 * False everywhere except inside a SectionCard's content, so a row can read it to change how it
 * draws.
 */
val LocalSettingsRowsInsideSectionCard = staticCompositionLocalOf { false }

@Composable
fun sectionPanelColor(): Color = MaterialTheme.colorScheme.surfaceContainer

@Composable
fun SectionCard(title: String, content: @Composable () -> Unit) {
    Column {
        Text(
            title,
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
        // The border and the card share one shape, so the outline follows the same corners.
        val shape = RoundedCornerShape(12.dp)
        ElevatedCard(
            modifier = Modifier.fillMaxWidth().amoledSurfaceBorder(shape),
            shape = shape,
            colors = CardDefaults.elevatedCardColors(containerColor = sectionPanelColor()),
        ) {
            CompositionLocalProvider(LocalSettingsRowsInsideSectionCard provides true, content = content)
        }
    }
}
