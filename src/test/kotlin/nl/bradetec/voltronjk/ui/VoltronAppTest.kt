/*
 * Drives VoltronApp with the Compose test rule on a landscape 891×411 dp screen. It checks the
 * dashboard, the cell detail and settings against values pushed into DashState and Prefs. Samples
 * come from sample and the scanned device from standIn, so the expected texts follow from their
 * numbers. Navigation is by tapping: TAP opens cell detail and the Settings icon opens settings,
 * while both the back button and system back return.
 */
package nl.bradetec.voltronjk.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import nl.bradetec.voltronjk.VoltronApp
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.JkBmsFrame
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.freshProcess
import nl.bradetec.voltronjk.sample
import nl.bradetec.voltronjk.standIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J3 dashboard, J4 cell detail, J5 settings, as VoltronApp joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land")
class VoltronAppTest {

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Before fun setUp() {
        freshProcess()
        compose.setContent { VoltronApp() }
    }

    /**
     * The unmerged tree is searched so that texts inside merged parents are found too.
     */
    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it, useUnmergedTree = true).assertExists() }

    @Test
    fun dashboardShowsTheSampleAndDashesWithout() {
        compose.onNodeWithText("Waiting for JK BMS…").assertIsDisplayed()
        shows("No GPS fix")
        // Before any sample, ten readouts show a dash.
        assertEquals(10, compose.onAllNodesWithDash())
        DashState.ingest(sample())
        DashState.ingestGps(52.0, 4.0, 36f, 4f)
        compose.waitForIdle()
        // 52.895 V × 18.4 A is 973 W, and 3 888 000 s is exactly 45 days. Trip stays 0.00 because
        // the first fix only stamps the time.
        shows("76%", "18.4", "973", "57", "98%", "45d 0h", "OK", "36", "0.00")
        compose.onNodeWithText("No GPS fix").assertDoesNotExist()
        DashState.ingest(sample("error_bits" to "1024"))
        compose.waitForIdle()
        // 1024 is bit 10 alone, named Short circuit.
        shows("Short circuit")
    }

    @Test
    fun batteryOpensCellDetailAndBackReturns() {
        DashState.ingest(sample("error_bits" to "1025"))
        compose.onNodeWithText("TAP").performClick()
        // Cell 16 at 3.284 V has 57 mΩ, and Δ31 is 3315 − 3284. A 0.045 A balance current shows as
        // 45 mA, error names join with a middle dot, and pack voltage has two decimals.
        shows("JK BMS — Cell Detail", "3.284", "57mΩ", "#16", "min 3284 · max 3315 · Δ31 mV", "CHG", "DCHG", "45 mA",
            "Cell overvoltage · Short circuit", "76.0 Ah", "100.0 Ah", "42", "52.90V")
        compose.onNodeWithContentDescription("Back to main screen").performClick()
        compose.onNodeWithText("TAP").performClick()
        compose.waitForIdle()
        // The system back press also leaves the cell detail.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("JK BMS — Cell Detail").assertDoesNotExist()
        compose.onNodeWithText("REMAINING").assertExists()
    }

    @Test
    fun settingsBindsAScannedDeviceAndSetsEverything() {
        standIn().putOnAir()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("No device bound").assertExists()
        compose.onNodeWithText("Scan").performClick()
        // The scan lists the device's address and signal strength.
        shows("C8:47:8C:E1:20:11", "-61 dBm")
        compose.onNodeWithText("JK-BD6A20S10P").performClick()
        assertEquals("C8:47:8C:E1:20:11", Prefs.bleBoundMac.value)
        assertEquals("JK-BD6A20S10P", Prefs.bleBoundName.value)
        compose.onNodeWithText("JK-BD6A20S10P · C8:47:8C:E1:20:11").assertExists()
        compose.onNodeWithText("Scan").assertExists()
        compose.onNodeWithText("JK02_32S").performClick()
        assertEquals(JkBmsFrame.Protocol.JK02_32S, Prefs.protocolVersion.value)
        // The selected protocol is marked with a leading dot.
        compose.onNode(hasText("● ") and hasText("JK02_32S")).assertExists()
        compose.onNodeWithText("+").performClick()
        // The count starts at 16, so one plus gives 17 and two minus give 15.
        assertEquals(17, Prefs.cellCount.value)
        compose.onNodeWithText("−").performClick()
        compose.onNodeWithText("−").performClick()
        assertEquals(15, Prefs.cellCount.value)
        compose.onNodeWithContentDescription("Tracking").performClick()
        assertTrue(Prefs.trackingEnabled.value)
        compose.onNode(hasSetTextAction()).performTextReplacement("Voltron 1")
        assertEquals("Voltron 1", Prefs.carName.value)
        Prefs.updateLearnedConsumption(900f, 10f)
        // 900 Wh over 10 km is 90.0 Wh/km.
        shows("90.0 Wh/km", "900 Wh over 10.00 km")
        compose.onNodeWithText("Reset").performScrollTo().performClick()
        assertEquals(70f, Prefs.learnedWhPerKm.value, 0f)
        compose.onNodeWithText("Forget").performScrollTo().performClick()
        assertNull(Prefs.bleBoundMac.value)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Settings").assertExists()
    }

    /**
     * Counts the nodes whose text is the dash shown for a missing value.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithDash() =
        onAllNodes(hasText("—"), useUnmergedTree = true).fetchSemanticsNodes().size
}
