package nl.bradetec.voltronjk

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import nl.bradetec.voltronjk.ui.DashboardScreen
import nl.bradetec.voltronjk.ui.SettingsScreen
import nl.bradetec.voltronjk.ui.theme.Accent

/** App root: the dashboard, with the Settings screen opened from its Settings button. */
@Composable
fun VoltronApp() {
    // Saved like the dashboard's cells view, so the open screen survives configuration changes.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    MaterialTheme(colorScheme = darkColorScheme(primary = Accent)) {
        if (showSettings) {
            SettingsScreen(onBack = { showSettings = false })
        } else {
            DashboardScreen(onOpenSettings = { showSettings = true })
        }
    }
}
