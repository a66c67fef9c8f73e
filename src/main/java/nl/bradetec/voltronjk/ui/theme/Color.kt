package nl.bradetec.voltronjk.ui.theme

import androidx.compose.ui.graphics.Color

// Dark dashboard palette, built around the splash background 0xFF060B18.
val BgDeep = Color(0xFF060B18)
val BgPanel = Color(0xFF0D1A2E)
val BgPanelHi = Color(0xFF15294A)
val Accent = Color(0xFF38BDF8)
val AccentDim = Color(0xFF1E6A8F)
val TextMain = Color(0xFFE8F0FA)
val TextMuted = Color(0xFF7F8FA6)
val Ok = Color(0xFF34D399)
val Warn = Color(0xFFFBBF24)
val Err = Color(0xFFF87171)
