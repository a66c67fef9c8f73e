/*
 * Draws the GPS speed gauge: a square canvas with a 270° track and a speed arc, with the number
 * and unit stacked in the centre. over and fill are worked out once and drive both the arc colour
 * and the text colour.
 */
package nl.bradetec.voltronjk.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import nl.bradetec.voltronjk.ui.theme.Accent
import nl.bradetec.voltronjk.ui.theme.BgPanel
import nl.bradetec.voltronjk.ui.theme.Err
import nl.bradetec.voltronjk.ui.theme.TextMain
import nl.bradetec.voltronjk.ui.theme.TextMuted
import nl.bradetec.voltronjk.ui.theme.Warn

/**
 * Ring speed gauge. The 270° arc is full at [limitKmh] and turns Err above it. Without a valid
 * GPS speed it reads "—". [accuracyM] is shown under the unit only when given.
 */
@Composable
fun SpeedRing(
    speedKmh: Float,
    limitKmh: Float,
    valid: Boolean,
    accuracyM: Float?,
    modifier: Modifier = Modifier,
) {
    val over = valid && speedKmh > limitKmh
    // Example: a limit of 50 and a speed of 40 give 0.8, a 216° arc; a speed of 70 is clamped to a
    // full arc drawn in Err. A limit of 0 or an invalid speed draws no arc.
    val fill = if (valid && limitKmh > 0f) (speedKmh / limitKmh).coerceIn(0f, 1f) else 0f

    Box(modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = size.minDimension * 0.08f
            // The stroke straddles the circle's path, so the diameter is shrunk by one stroke to
            // keep the ring inside the square.
            val d = size.minDimension - stroke
            val topLeft = Offset((size.width - d) / 2f, (size.height - d) / 2f)
            // Track, then the speed arc over it, both starting at the lower left.
            drawArc(BgPanel, 135f, 270f, false, topLeft, Size(d, d),
                style = Stroke(width = stroke, cap = StrokeCap.Round))
            if (fill > 0f) {
                drawArc(if (over) Err else Accent, 135f, 270f * fill, false, topLeft, Size(d, d),
                    style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Speed is rounded to whole km/h, while over compares the unrounded value. So 49.6
            // shows as 50 in TextMain, and 50.4 shows as 50 in Err.
            Text(
                if (valid) "%.0f".format(speedKmh) else "—",
                color = when { over -> Err; valid -> TextMain; else -> TextMuted },
                fontSize = 64.sp, fontWeight = FontWeight.Bold, lineHeight = 66.sp,
            )
            Text("km/h", color = TextMuted, fontSize = 14.sp)
            if (!valid) Text("No GPS fix", color = Warn, fontSize = 11.sp)
            // The accuracy line appears whenever accuracyM is non-null, even while the speed is
            // invalid.
            accuracyM?.let { Text("±%.0f m".format(it), color = TextMuted, fontSize = 10.sp) }
        }
    }
}
