package nl.bradetec.voltronjk.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import nl.bradetec.voltronjk.ui.theme.Accent
import nl.bradetec.voltronjk.ui.theme.BgPanel
import nl.bradetec.voltronjk.ui.theme.Err
import nl.bradetec.voltronjk.ui.theme.Ok
import nl.bradetec.voltronjk.ui.theme.TextMain

/**
 * EcoBar — visual energy-consumption bar showing Wh/km.
 *
 * The background is segmented into small blocks (KITT style).
 * A glow sweeps continuously back and forth over the blocks, lighting up
 * those near it; its colour reflects the current consumption.
 */
@Composable
fun EcoBar(
    powerW: Float,
    speedKmh: Float,
    modifier: Modifier = Modifier,
) {
    // Wh/km: only computed when moving and drawing more than 10 W, otherwise 0
    val whPerKm = if (speedKmh > 3f && powerW < -10f) abs(powerW) / speedKmh
                  else 0f
    // abs(powerW) / speedKmh is W per km/h, which equals Wh/km. For example, 2000 W at 40 km/h
    // gives 50 Wh/km, shown as 0.5 kWh/10km.
    val kwhPer10km = whPerKm / 100f   // Wh/km × 10 → kWh/10km

    // A value of 0 covers standing still, crawling at 3 km/h or less, and power above -10 W. That
    // state gets a dimmed accent colour instead of a rating. Exactly 50 Wh/km already falls in the
    // blue band.
    val barColor = when {
        whPerKm <= 0f  -> Accent.copy(alpha = 0.35f)
        whPerKm < 50f  -> Ok           // efficient
        whPerKm < 100f -> Color(0xFF4488FF)  // Blue
        else           -> Err          // heavy consumption
    }

    // Scan position for the KITT glow sweep (continuous)
    val infiniteTransition = rememberInfiniteTransition(label = "kitt")
    // Reverse mode runs 0→1 and then 1→0, each leg taking 1100 ms, so one full sweep and return
    // takes 2.2 s.
    val scanPos by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue  = 1f,
        animationSpec = infiniteRepeatable(
            animation  = tween(1100, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scan",
    )

    Box(modifier = modifier.fillMaxWidth().height(18.dp),
        contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cr = CornerRadius(h / 2, h / 2)

            // Background track
            drawRoundRect(color = BgPanel, cornerRadius = cr)

            // Draw the unlit segment blocks
            val segments = 14
            val segGap   = 3f
            // There are 14 blocks and 15 gaps of 3 px. The canvas must be wider than 45 px for
            // segW to stay positive.
            val segW     = (w - segGap * (segments + 1)) / segments

            for (i in 0 until segments) {
                // This must match the position formula in the lit-segment loop so that lit blocks
                // land exactly on the unlit ones.
                val sx = segGap + i * (segW + segGap)
                // Background (unlit) block
                drawRoundRect(
                    color = barColor.copy(alpha = 0.08f),
                    topLeft = Offset(sx, h * 0.2f),
                    size    = Size(segW, h * 0.6f),
                    cornerRadius = CornerRadius(3f, 3f),
                )
            }

            // Scanning glow — a cylon-style sweep (wide soft halo + bright core).
            val eyeW    = w * 0.13f               // scanner width
            // The centre runs from eyeW/2 to w − eyeW/2, so the eye never leaves the bar. At w =
            // 300, eyeW is 39 and the centre moves between 19.5 and 280.5.
            val eyeCenter = eyeW / 2f + scanPos * (w - eyeW)

            // 1) Wide, soft horizontal spill around the eye (the "room glow").
            val glowHalf = eyeW * 1.8f
            // The rect spans the full width, but the gradient's end colours are transparent, so
            // only the band around the eye shows. The layers go halo, mid, core, then lit blocks
            // on top.
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        barColor.copy(alpha = 0.12f),
                        barColor.copy(alpha = 0.35f),
                        barColor.copy(alpha = 0.12f),
                        Color.Transparent,
                    ),
                    startX = eyeCenter - glowHalf,
                    endX   = eyeCenter + glowHalf,
                ),
                cornerRadius = cr,
            )
            // 2) Brighter mid halo.
            val innerHalf = eyeW * 0.9f
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        barColor.copy(alpha = 0.50f),
                        barColor.copy(alpha = 0.85f),
                        barColor.copy(alpha = 0.50f),
                        Color.Transparent,
                    ),
                    startX = eyeCenter - innerHalf,
                    endX   = eyeCenter + innerHalf,
                ),
                topLeft = Offset(0f, h * 0.10f),
                size    = Size(w, h * 0.80f),
                cornerRadius = cr,
            )
            // 3) Hot core — tight bright line that tracks the eye.
            val coreHalf = eyeW * 0.30f
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        barColor,
                        Color.White.copy(alpha = 0.70f),
                        barColor,
                        Color.Transparent,
                    ),
                    startX = eyeCenter - coreHalf,
                    endX   = eyeCenter + coreHalf,
                ),
                topLeft = Offset(0f, h * 0.2f),
                size    = Size(w, h * 0.6f),
                cornerRadius = cr,
            )

            // Draw lit segments on top — only those that the glow passes over
            for (i in 0 until segments) {
                val sx = segGap + i * (segW + segGap)
                val segCenter = sx + segW / 2f
                // Distance from eye centre
                val dist = abs(segCenter - eyeCenter)
                val maxDist = eyeW * 2f
                if (dist < maxDist) {
                    // The falloff is linear, from 0.6 at the eye centre to 0 at 2 × eyeW. A block
                    // one eyeW away gets an alpha of 0.3.
                    val alpha = (1f - dist / maxDist).coerceIn(0f, 1f) * 0.6f
                    drawRoundRect(
                        color = barColor.copy(alpha = alpha),
                        topLeft = Offset(sx, h * 0.2f),
                        size    = Size(segW, h * 0.6f),
                        cornerRadius = CornerRadius(3f, 3f),
                    )
                }
            }
        }

        // Label: kWh per 10 km — hidden when not consuming
        if (whPerKm > 0f) {
            // format uses the default locale, so the decimal separator may be a comma.
            Text(
                text       = "%.1f kWh/10km".format(kwhPer10km),
                color      = TextMain,
                fontSize   = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
