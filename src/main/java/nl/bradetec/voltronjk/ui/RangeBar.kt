/*
 * Draws a horizontal range gauge: a translucent track across the whole canvas, with an Accent bar
 * growing from the left edge.
 */
package nl.bradetec.voltronjk.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import nl.bradetec.voltronjk.ui.theme.Accent
import nl.bradetec.voltronjk.ui.theme.AccentDim

/** Rounded bar filled to [rangeKm] / [maxKm], clamped to 0..1, over a dim track. */
@Composable
fun RangeBar(rangeKm: Int, maxKm: Int, modifier: Modifier = Modifier) {
    // A maxKm of 0 or less shows an empty bar instead of dividing by zero. Example: 120 of 300 km
    // fills 0.4 of the width.
    val fill = if (maxKm > 0) (rangeKm.toFloat() / maxKm).coerceIn(0f, 1f) else 0f
    Canvas(modifier) {
        val cr = CornerRadius(size.height / 2, size.height / 2)
        drawRoundRect(color = AccentDim.copy(alpha = 0.35f), cornerRadius = cr)
        if (fill > 0f) {
            drawRoundRect(color = Accent, size = Size(size.width * fill, size.height), cornerRadius = cr)
        }
    }
}
