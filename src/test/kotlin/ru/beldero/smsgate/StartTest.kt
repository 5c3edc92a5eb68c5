/*
 * Checks that both app start and boot bring back the periodic smsgate_sync work and a watchdog
 * alarm once the gateway is enabled.
 */
package ru.beldero.smsgate

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = Host.app

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms

    @Test
    fun appStartRestoresScheduleAndWatchdog() {
        // Robolectric has already run App.onCreate with the gateway off, so the channel exists and
        // no work is queued; calling onCreate again after enabling must add exactly one work.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(Notifier.CHANNEL))
        assertTrue(Host.works("smsgate_sync").isEmpty())
        Prefs(app).enabled = true
        (app as App).onCreate()
        assertEquals(1, Host.works("smsgate_sync").size)
        Host.until(what = "watchdog alarm") { alarms().isNotEmpty() }
    }

    @Test
    fun bootRestoresScheduleAndWatchdog() {
        Prefs(app).enabled = true
        // The boot broadcast is handed to the receiver directly.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.until(what = "periodic work") { Host.works("smsgate_sync").isNotEmpty() }
        Host.until(what = "watchdog alarm") { alarms().isNotEmpty() }
    }
}
