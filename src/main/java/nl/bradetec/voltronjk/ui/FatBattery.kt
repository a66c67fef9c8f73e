/*
 * Draws the dashboard's battery gauge on a Canvas: a cap, a stroked body and a fill that grows
 * from the bottom, with the voltage label centred on top. socBandColor picks the colour from the
 * charge percentage and is also used by the home-screen widget. FatBattery derives the fill
 * fraction and the outline colour from it before drawing.
 */
package nl.bradetec.voltronjk.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.voltronjk.ui.theme.Err
import nl.bradetec.voltronjk.ui.theme.Ok
import nl.bradetec.voltronjk.ui.theme.TextMain
import nl.bradetec.voltronjk.ui.theme.TextMuted
import nl.bradetec.voltronjk.ui.theme.Warn

/** Charge band colour: Ok above 50 %, Warn above 20 %, Err at 20 % and below. */
fun socBandColor(socPct: Int): Color = when {
    // Band edges: 51 → Ok, 50 → Warn, 21 → Warn, 20 → Err; negative values fall to Err.
    socPct > 50 -> Ok
    socPct > 20 -> Warn
    else -> Err
}

/** Tall battery with terminal cap, filled from the bottom to [socPct]; muted and empty when not [alive]. */
@Composable
fun FatBattery(socPct: Int, alive: Boolean, voltLabel: String, modifier: Modifier = Modifier) {
    val fillColor = socBandColor(socPct)
    // Out-of-range percentages are clamped, so 130 fills fully and −5 draws no fill. A dead pack
    // draws no fill whatever socPct says.
    val fill = if (alive) (socPct / 100f).coerceIn(0f, 1f) else 0f
    // The dead outline is the same colour as CellsScreen's dead cells.
    val outline = if (alive) fillColor.copy(alpha = 0.6f) else Color(0xFF1E3958)

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 3.dp.toPx()
            val capH = size.height * 0.05f
            val capW = size.width * 0.4f
            // Terminal cap
            drawRoundRect(
                color = outline,
                topLeft = Offset((size.width - capW) / 2f, 0f),
                size = Size(capW, capH),
                cornerRadius = CornerRadius(3f, 3f),
            )
            // Body outline
            val bodyH = size.height - capH
            // A stroke is centred on its path, so the body is inset by half the stroke to keep the
            // line inside the canvas.
            drawRoundRect(
                color = outline,
                topLeft = Offset(stroke / 2f, capH + stroke / 2f),
                size = Size(size.width - stroke, bodyH - stroke),
                cornerRadius = CornerRadius(12f, 12f),
                style = Stroke(width = stroke),
            )
            // Fill level, growing from the bottom inside the outline
            if (fill > 0f) {
                val inset = stroke * 2f
                // The fill sits 2 × stroke inside the body on every side. Example: height 200 px,
                // stroke 6 px, 50 %: cap 10, body 190, inset 12, fill (190 − 24) × 0.5 = 83 px,
                // top at 200 − 12 − 83 = 105.
                val fillH = (bodyH - inset * 2f) * fill
                drawRoundRect(
                    color = fillColor,
                    topLeft = Offset(inset, size.height - inset - fillH),
                    size = Size(size.width - inset * 2f, fillH),
                    cornerRadius = CornerRadius(8f, 8f),
                )
            }
        }
        Text(
            voltLabel,
            color = if (alive) TextMain else TextMuted,
            fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
    }
}
