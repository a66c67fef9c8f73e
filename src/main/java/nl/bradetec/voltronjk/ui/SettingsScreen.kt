/*
 * Builds the settings page from Prefs and BleScanner state flows, collected with the lifecycle so
 * the screen recomposes whenever any of them changes. Every control writes back through a Prefs
 * setter or BleScanner.start/stop and keeps no local state, so what is shown is read back from
 * those flows. A fixed title row sits above a scrolling column of panels made by Section, with
 * Label providing the small headings inside them. Both the back arrow and the system back gesture
 * call onBack.
 */
package nl.bradetec.voltronjk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.voltronjk.data.JkBmsFrame
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.service.BleScanner
import nl.bradetec.voltronjk.ui.theme.Accent
import nl.bradetec.voltronjk.ui.theme.BgDeep
import nl.bradetec.voltronjk.ui.theme.BgPanel
import nl.bradetec.voltronjk.ui.theme.TextMain
import nl.bradetec.voltronjk.ui.theme.TextMuted

/** Settings: BMS binding, protocol and cell count; position tracking; learned consumption. */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Catches system back while this screen is composed, so back returns to the dashboard instead
    // of leaving the activity.
    BackHandler { onBack() }
    // This Context is passed on to BleScanner.start and stop.
    val ctx = LocalContext.current
    val boundMac by Prefs.bleBoundMac.collectAsStateWithLifecycle()
    val boundName by Prefs.bleBoundName.collectAsStateWithLifecycle()
    val results by BleScanner.results.collectAsStateWithLifecycle()
    val scanning by BleScanner.scanning.collectAsStateWithLifecycle()
    val protocol by Prefs.protocolVersion.collectAsStateWithLifecycle()
    val cellCount by Prefs.cellCount.collectAsStateWithLifecycle()
    val tracking by Prefs.trackingEnabled.collectAsStateWithLifecycle()
    val carName by Prefs.carName.collectAsStateWithLifecycle()
    val whPerKm by Prefs.learnedWhPerKm.collectAsStateWithLifecycle()
    val totalWh by Prefs.learnedTotalWh.collectAsStateWithLifecycle()
    val totalKm by Prefs.learnedTotalKm.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDeep)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
      // The title row stays put; the sections below it scroll.
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Text("Settings", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
          Spacer(Modifier.weight(1f))
          IconButton(onClick = onBack) {
              Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextMuted)
          }
      }
      // weight(1f) gives the scrolling column the height left under the title row, which bounds
      // what verticalScroll scrolls.
      Column(
          modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {

        Section("BMS") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the name and MAC when a device is bound. It falls back to the name JK BMS
                // when only a MAC is stored.
                Text(
                    boundMac?.let { "${boundName ?: "JK BMS"} · $it" } ?: "No device bound",
                    color = if (boundMac != null) TextMain else TextMuted, fontSize = 13.sp,
                )
                Spacer(Modifier.weight(1f))
                if (boundMac != null) {
                    // Forget passes null for both MAC and name, which clears the binding shown
                    // above.
                    TextButton(onClick = { Prefs.setBleBinding(null, null) }) { Text("Forget") }
                }
                // One button toggles the scan, and its label follows BleScanner.scanning.
                TextButton(onClick = { if (scanning) BleScanner.stop(ctx) else BleScanner.start(ctx) }) {
                    Text(if (scanning) "Stop" else "Scan")
                }
            }
            // Found devices are listed while the scan runs; a tap binds one and ends the scan.
            if (scanning) {
                for (d in results) {
                    // A tap writes the MAC and name first, then stops the scan.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { Prefs.setBleBinding(d.mac, d.name); BleScanner.stop(ctx) }
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(d.name, color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(d.mac, color = TextMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.weight(1f))
                        Text("${d.rssi} dBm", color = TextMuted, fontSize = 12.sp)
                    }
                }
            }
            Label("PROTOCOL")
            Row {
                // One button per protocol enum value. The selected one gets a dot and the Accent
                // colour, and tapping any button stores that value.
                for (p in JkBmsFrame.Protocol.values()) {
                    TextButton(onClick = { Prefs.setProtocolVersion(p) }) {
                        if (p == protocol) Text("● ", color = Accent)
                        Text(p.name, color = if (p == protocol) Accent else TextMuted)
                    }
                }
            }
            Label("CELLS")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The screen applies no range of its own: cellCount − 1 and cellCount + 1 go
                // straight to Prefs.setCellCount, and the number shown is read back from
                // Prefs.cellCount.
                TextButton(onClick = { Prefs.setCellCount(cellCount - 1) }) { Text("−") }
                Text("$cellCount", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { Prefs.setCellCount(cellCount + 1) }) { Text("+") }
            }
        }

        Section("TRACKING") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Share position", color = TextMain, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // The flag stored here is what TrackingUploader.submitIfDue checks before sending
                // any position. The content description lets the switch be found by that label.
                Switch(
                    checked = tracking,
                    onCheckedChange = { Prefs.setTracking(it) },
                    modifier = Modifier.semantics { contentDescription = "Tracking" },
                )
            }
            // Every keystroke is written to Prefs and the field shows the flow value, so the text
            // shown is what Prefs holds. This name becomes the car field of each tracking upload.
            OutlinedTextField(
                value = carName,
                onValueChange = { Prefs.setCarName(it) },
                label = { Text("Car name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Section("CONSUMPTION") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    // Example: 142.35 Wh/km shows as 142.4 Wh/km, and 1234.6 Wh over 8.678 km as
                    // 1235 Wh over 8.68 km. format uses the default locale, so the decimal mark
                    // may be a comma.
                    Text("%.1f Wh/km".format(whPerKm), color = Accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("%.0f Wh over %.2f km".format(totalWh, totalKm), color = TextMuted, fontSize = 11.sp)
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { Prefs.resetLearnedConsumption() }) { Text("Reset") }
            }
        }
      }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A full-width rounded panel with its title on top. content runs in ColumnScope, so its
    // children stack vertically under the title.
    Column(
        Modifier.fillMaxWidth().background(BgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(title, color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
private fun Label(text: String) {
    // Smaller than a Section title, for headings inside a panel.
    Text(text, color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
}
