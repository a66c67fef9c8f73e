/*
 * Drives SplashActivity on AndroidHost's clock. The first test steps the clock to the edges of
 * each phase. The second checks the early exit when the splash is not the task root.
 */
package nl.bradetec.voltronjk

import android.content.Intent
import nl.bradetec.voltronjk.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** J1: logo, scanner, then MainActivity at 3.2 s. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private lateinit var host: AndroidHost

    @After fun tearDown() { host.shutdown(); ShadowChoreographer.setPaused(false) }

    @Test
    fun showsLogoThenScannerThenOpensMain() {
        freshProcess()
        host = AndroidHost()
        // Frames wait for the clock, so the scanner's animator cannot move it ahead.
        ShadowChoreographer.setPaused(true)
        val splash = host.launch()
        assertTrue(splash is SplashActivity)
        val view = shadowOf(splash).contentView
        // kitPhase flips at 1 500 ms: it is false at 1 499 and true one ms later. The activity
        // finishes at 1 500 + 1 700 = 3 200 ms, with MainActivity on top.
        host.idle(1499)
        assertEquals(false, kitPhase(view))
        host.idle(1)
        assertEquals(true, kitPhase(view))
        host.idle(1699)
        assertFalse(splash.isFinishing)
        host.idle(1)
        assertTrue(splash.isFinishing)
        assertTrue(host.top is MainActivity)
    }

    @Test
    fun finishesAtOnceWhenNotTaskRoot() {
        freshProcess()
        host = AndroidHost()
        val c = Robolectric.buildActivity(SplashActivity::class.java, Intent())
        shadowOf(c.get()).setIsTaskRoot(false)
        // When the splash is not the task root, create finishes it at once and no content view is
        // ever set.
        c.create()
        assertTrue(c.get().isFinishing)
        assertNull(shadowOf(c.get()).contentView)
    }

    /**
     * Reads the private kitPhase field of the content view by reflection.
     */
    private fun kitPhase(view: Any) = view.javaClass.getDeclaredField("kitPhase").apply { isAccessible = true }.get(view)
}
