/*
 * Two Robolectric scenarios exercise the background pieces. In the first, a manual pass against a
 * local GatewayServer asks for LineService. The built service opens a long poll, gets an ack for a
 * message added while it is open, and stops itself once the gateway is switched off. In the
 * second, the watchdog receiver is run by hand for a gateway enabled hours ago without a recent
 * finished pass. It posts notification 5 and re-arms its alarm. A second check after a recent pass
 * posts nothing, and afterwards work named smsgate_sync is present.
 */
package ru.beldero.smsgate

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import gateway.GatewayServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LineWatchdogTest {
    private val app = Host.app
    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(id)
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms

    @Test
    fun lineRunsAPassWhenTheServerIsReadyAndStopsWhenSwitchedOff() {
        val server = GatewayServer("tok", null, 5)
        try {
            Prefs(app).apply { baseUrl = "http://127.0.0.1:${server.start(0)}/gw.php"; token = "tok"; enabled = true }
            // The first pass learns that the server offers the long poll and asks for the line.
            Scheduler.runNow(app)
            Host.finished(Scheduler.MANUAL_NAME)
            // The pass only asks for the service, and Robolectric records the start intent instead
            // of starting it, so the test reads that intent and builds the service from it.
            val started = shadowOf(app).nextStartedService
            assertEquals(LineService::class.java.name, started.component?.className)
            // The host starts the service as the system does.
            val line = Robolectric.buildService(LineService::class.java, started).create().startCommand(0, 1).get()
            Host.until(what = "long poll") { server.records.isNotEmpty() && LineService.statusText(Prefs(app)).endsWith("открыта") }
            val id = server.add("+79123456789", "Сразу по линии", false, false)
            Host.until(60_000, "ack from the pass the line started") { server.records.contains("ack $id sent") }
            Prefs(app).enabled = false
            // A Robolectric service reads as stopped by self once it has called stopSelf, so
            // switching the gateway off must make the line end on its own.
            Host.until(30_000, "line stopped") { shadowOf(line).isStoppedBySelf }
        } finally {
            server.stop()
        }
    }

    @Test
    fun watchdogWarnsAboutAStalledGatewayAndRearms() {
        ShadowSystemClock.advanceBy(Duration.ofHours(3))
        val now = System.currentTimeMillis()
        // Worked numbers: enabled five hours ago and last pass finished three hours ago, after the
        // clock has first been moved three hours forward; this first check must post notification
        // 5.
        val prefs = Prefs(app).apply { enabled = true; enabledAt = now - 5 * 3_600_000L; lastFinishAt = now - 3 * 3_600_000L }
        WatchdogReceiver().onReceive(app, Intent(Watchdog.ACTION_CHECK))
        assertNotNull(notification(5))
        Host.until(what = "watchdog alarm") { alarms().isNotEmpty() }

        // Clearing notification 5 first lets the later assertNull show that the second check, with
        // a pass finished 600 000 ms (ten minutes) ago, posts nothing.
        Notifier.clear(app, 5)
        prefs.lastFinishAt = now - 600_000L
        WatchdogReceiver().onReceive(app, Intent(Watchdog.ACTION_CHECK))
        assertNull(notification(5))
        assertTrue(Host.works("smsgate_sync").isNotEmpty())
    }
}
