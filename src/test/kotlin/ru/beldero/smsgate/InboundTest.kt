package ru.beldero.smsgate

import android.app.NotificationManager
import gateway.GatewayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboundTest {
    private val app = Host.app
    private val server = GatewayServer("tok", null, 0)

    @Before
    fun setUp() {
        Prefs(app).apply {
            baseUrl = "http://127.0.0.1:${server.start(0)}/gw.php"; token = "tok"
            addInbound(InboundEntry.of("+79123456789", "Да, подтверждаю", 1_800_000_000_000))
            addInbound(InboundEntry.of("+79120000002", "Спасибо", 1_800_000_060_000))
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun upload() {
        Scheduler.runInbound(app)
        Host.finished(InboundWorker.UNIQUE_NAME)
    }

    @Test
    fun workerUploadsQueuedEntries() {
        upload()
        assertEquals(listOf("inbound +79123456789 Да, подтверждаю", "inbound +79120000002 Спасибо"),
            server.records.filter { it.startsWith("inbound ") })
        assertTrue(Prefs(app).inboundPending().isEmpty())
        assertTrue(Prefs(app).serverReplies)
    }

    @Test
    fun refusalKeepsEntriesAndWarns() {
        Prefs(app).token = "wrong"
        upload()
        assertEquals(2, Prefs(app).inboundPending().size)
        assertTrue(Prefs(app).inboundServerError.startsWith("HTTP 401"))
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(14))
    }
}
