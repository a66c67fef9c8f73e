/*
 * Shows a full-screen cell view built from the latest JkSample in DashState.bms, and redraws
 * whenever a new sample arrives. CellsScreen first works out the grid size from cellCount. It then
 * stacks four parts: a header with temperatures, MOS, balance and spread; an error banner that
 * appears only when error bits are set; a scrolling grid of CellCard; and a row of BottomStat
 * values. Each CellCard takes its colour and fill level from its own millivolts, compared with the
 * pack's reported min and max. With no sample, the texts show "—" or 0 and the grid is empty.
 */
package nl.bradetec.voltronjk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.JkBmsFrame
import nl.bradetec.voltronjk.data.JkSample
import nl.bradetec.voltronjk.ui.theme.Accent
import nl.bradetec.voltronjk.ui.theme.BgDeep
import nl.bradetec.voltronjk.ui.theme.BgPanel
import nl.bradetec.voltronjk.ui.theme.Err
import nl.bradetec.voltronjk.ui.theme.Ok
import nl.bradetec.voltronjk.ui.theme.TextMain
import nl.bradetec.voltronjk.ui.theme.TextMuted
import nl.bradetec.voltronjk.ui.theme.Warn

/** Full-screen "Cell Detail" overlay. Shows temperatures + MOS states +
 *  balance + min/max-delta header, BMS error line, a grid of vertical battery cell
 *  indicators (left→right, top→bottom), and the bottom stats row. */
@Composable
fun CellsScreen(onClose: () -> Unit) {
    // The system back gesture and the icon button both call onClose, so either one closes the
    // overlay without leaving the host.
    BackHandler { onClose() }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and
    // starts again after that.
    val b: JkSample? by DashState.bms.collectAsStateWithLifecycle()
    // Empty arrays stand in when there is no sample, so the grid's bounds checks fall back to 0
    // and never touch a null.
    val cells = b?.cellsMv ?: IntArray(0)
    val resistances = b?.cellResistancesMohm ?: IntArray(0)
    // The grid size comes from cellCount, not from the array lengths, so the arrays may be shorter
    // than the grid.
    val cellCount = b?.cellCount ?: 0
    // These stay nullable so the spread colour can go muted when there is no data, while the
    // header text shows 0.
    val minV = b?.cellMinMv
    val maxV = b?.cellMaxMv
    val deltaV = b?.cellDeltaMv

    // Grid layout: at most 8 cells per row.
    val cols = when {
        // coerceAtLeast(1) keeps cols above zero, so the division for rows is always safe: 0 cells
        // gives cols 1 and rows 0, which is an empty grid. Every count above 8 uses 8 columns.
        cellCount <= 8 -> cellCount.coerceAtLeast(1)
        cellCount <= 16 -> 8
        cellCount <= 24 -> 8
        else -> 8
    }
    // Ceiling division: 13 cells gives (13+7)/8 = 2 rows, and 5 cells gives cols 5 and 1 row.
    val rows = (cellCount + cols - 1) / cols

    // Only the grid below has weight(1f), so the title, header, banner and bottom row keep their
    // natural heights and the grid takes the rest.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDeep)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // ── Title row with back button ──
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "JK BMS — Cell Detail",
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer pushes the back button to the right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back to main screen",
                    tint = TextMuted,
                )
            }
        }

        // ── 4-column header: Temperatures | MOS | Balance | Min/Max/Delta ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Temperatures
            Column {
                Text("TEMPERATURES", color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                // Each temperature shows one decimal, or "—" when it is missing. String.format
                // uses the default locale, so the decimal separator may be a comma.
                val t = "T1: ${b?.temp1C?.let { "%.1f°C".format(it) } ?: "—"}  T2: ${b?.temp2C?.let { "%.1f°C".format(it) } ?: "—"}  MOS: ${b?.mosTempC?.let { "%.1f°C".format(it) } ?: "—"}"
                Text(t, color = TextMain, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            // MOS states
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("MOS", color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // With no sample, both badges show as off.
                    MosBadge("CHG", b?.chargeMosOn ?: false)
                    MosBadge("DCHG", b?.dischargeMosOn ?: false)
                }
            }
            Spacer(Modifier.weight(1f))
            // Balance
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("BALANCE", color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                // The value is multiplied by 1000 and labelled mA with no decimals, so 0.042 shows
                // "42 mA". It shows "OFF" when the balancer is inactive or there is no sample.
                val balText = b?.takeIf { it.balancerActive }?.let { "%.0f mA".format(it.balanceCurrent * 1000) } ?: "OFF"
                val balColor = if (b?.balancerActive == true) Accent else TextMuted
                Text(balText, color = balColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
            // Cell min/max/delta
            Column(horizontalAlignment = Alignment.End) {
                Text("CELLS", color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                // The checks run from the top: Δ 51 gives Err, Δ 50 or 35 gives Warn, and Δ 20
                // gives Ok.
                val deltaColor = when {
                    deltaV == null -> TextMuted
                    deltaV > 50 -> Err
                    deltaV > 20 -> Warn
                    else -> Ok
                }
                Text(
                    "min ${minV ?: 0} · max ${maxV ?: 0} · Δ${deltaV ?: 0} mV",
                    color = deltaColor, fontSize = 11.sp,
                )
            }
        }

        // ── BMS error line (only if errors) ──
        val errBits = b?.errorBits ?: 0
        // Error bits of 0, or no sample, hide both the banner and its spacer.
        if (errBits != 0) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(Err.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                // errorNames turns the bit mask into names, which are joined with " · ".
                Text(
                    JkBmsFrame.errorNames(errBits).joinToString(" · "),
                    color = Err,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(4.dp))
        }

        // ── Cell grid: vertical battery indicators ──
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Cells are placed row by row: idx = row*cols+col. With 13 cells, row 1 col 4 gives
            // idx 12, which is labelled "#13".
            for (row in 0 until rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (col in 0 until cols) {
                        val idx = row * cols + col
                        if (idx < cellCount) {
                            // A cell inside cellCount but past the end of the array reads as 0, so
                            // CellCard draws it as having no reading.
                            val mv = if (idx < cells.size) cells[idx] else 0
                            val mohm = if (idx < resistances.size) resistances[idx] else 0
                            // index is shown 1-based. min and max come from the pack's reported
                            // values and are not worked out from the cells here.
                            CellCard(
                                index = idx + 1,
                                mv = mv,
                                mohm = mohm,
                                minMv = minV ?: 0,
                                maxMv = maxV ?: 0,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // Empty slots in the last row get weighted spacers, so the cards there
                            // keep the same width as cards in full rows.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }

        // ── Bottom stats row ──
        Row(
            modifier = Modifier.fillMaxWidth().background(BgPanel, RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Each stat shows "—" when there is no sample.
            BottomStat("SoC", b?.let { "${it.socPct}%" } ?: "—")
            BottomStat("SoH", b?.let { "${it.sohPct}%" } ?: "—")
            BottomStat("REMAINING", b?.let { "%.1f Ah".format(it.capacityRemainingAh) } ?: "—")
            BottomStat("FULL", b?.let { "%.1f Ah".format(it.fullCapacityAh) } ?: "—")
            BottomStat("CYCLES", b?.let { it.chargeCycles.toString() } ?: "—")
            BottomStat("PACK", b?.let { "%.2fV".format(it.packVolts) } ?: "—")
        }
    }
}

/**
 * The badge is filled green with dark text when on, and dark blue with muted text when off.
 */
@Composable
private fun MosBadge(label: String, on: Boolean) {
    val bg = if (on) Ok else Color(0xFF1E3958)
    val fg = if (on) BgDeep else TextMuted
    Text(
        label,
        modifier = Modifier.background(bg, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = fg, fontSize = 10.sp, fontWeight = FontWeight.Bold,
    )
}

/** A single cell rendered as a vertical battery indicator with fill level. */
@Composable
private fun CellCard(
    index: Int, mv: Int, mohm: Int, minMv: Int, maxMv: Int,
    modifier: Modifier = Modifier,
) {
    // A reading of zero or below counts as no reading. The card then shows "—", a dim outline and
    // no fill.
    val alive = mv > 0
    // Volts are shown with three decimals: 3312 mV becomes "3.312".
    val v = mv / 1000f

    // Highest/lowest cell highlighted when the spread exceeds 20 mV; out-of-range cells in error color.
    val cc = when {
        !alive -> TextMuted
        mv < 2500 -> Err
        mv > 4250 -> Err
        mv == maxMv && (maxMv - minMv) > 20 -> Warn
        mv == minMv && (maxMv - minMv) > 20 -> Color(0xFF4FC3F7)
        else -> Ok
    }

    // Fill fraction: 2500mV (empty) → 4200mV (full).
    val fill = if (alive) ((mv - 2500f) / (4200f - 2500f)).coerceIn(0f, 1f) else 0f

    Column(
        modifier = modifier
            .background(BgPanel, RoundedCornerShape(6.dp))
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cell number
        Text("#$index", color = TextMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold)

        // Battery indicator: outline with fill level
        Canvas(Modifier.fillMaxWidth().height(20.dp)) {
            // The battery body is 70% of the canvas width and centred, which leaves a 15% margin
            // on each side. All sizes here are in pixels.
            val bw = size.width * 0.7f
            val bh = size.height
            val bx = (size.width - bw) / 2f
            // Battery outline
            drawRoundRect(
                color = if (alive) cc.copy(alpha = 0.5f) else Color(0xFF1E3958),
                topLeft = Offset(bx, 0f),
                size = Size(bw, bh),
                cornerRadius = CornerRadius(3f, 3f),
                style = Stroke(width = 1.5f),
            )
            // Fill level
            if (fill > 0f) {
                // fill maps 2500 to 4200 mV onto 0 to 1, so 3350 mV gives 850/1700 = 0.5. Setting
                // top at bh - fillH anchors the bar to the bottom, so 0.5 fills the lower half.
                val fillH = bh * fill
                // The fill starts 1.5 px in from the outline and is 3 px narrower, which centres
                // it inside the 1.5 px outline stroke.
                drawRoundRect(
                    color = cc,
                    topLeft = Offset(bx + 1.5f, bh - fillH),
                    size = Size(bw - 3f, fillH),
                    cornerRadius = CornerRadius(2f, 2f),
                )
            }
        }

        // Voltage
        Text(
            if (alive) "%.3f".format(v) else "—",
            color = cc, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        )
        // Resistance
        if (mohm > 0) {
            // Resistance shows only when it is positive. Missing array entries read as 0, so they
            // get no label.
            Text(
                "${mohm}mΩ",
                color = TextMuted, fontSize = 7.sp, fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * The label sits over the value, centred. The parent row's SpaceBetween spreads the six stats
 * across its width.
 */
@Composable
private fun BottomStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
